/*
 * The three states a timer can be in: stopped, running or paused.
 */
package com.peltelin.ble_service

enum class TimerStatus { STOPPED, RUNNING, PAUSED }
