/*
 * Toggles recording on the BleService recording object, or does nothing if none exists.
 */
package com.peltelin.ble_service

internal suspend fun toggleBleRecording() {
    BleService.bleRecord?.toggleRecording()
}
