package com.peltelin.ble_service
// TEMPORARY (not to be committed): replaced by the real agent.
object BleAgent { fun initialize(context: android.content.Context, config: Map<String, Any>): Boolean = false }
