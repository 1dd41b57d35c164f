/*
 * Pairs the earbud through the system CompanionDeviceManager and keeps the chosen MAC in the
 * ble_companion SharedPreferences. startAssociation sends a request built from an optional name
 * regex, service UUID and MAC. The system answers on the main looper with an IntentSender that the
 * given activity launches. The activity must then pass its result to handleAssociationResult,
 * which saves the MAC and starts presence observation. The background scan calls start and stop
 * one low-power scan whose results go to BleWakeReceiver, and clearAllAssociations undoes the
 * pairing.
 */
package com.peltelin.ble_service

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.companion.AssociationInfo
import android.companion.AssociationRequest
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import java.util.regex.Pattern

/**
 * 配对管理：通过系统的CompanionDeviceManager关联耳机，保存已配对的MAC地址，
 * 并用PendingIntent后台扫描在耳机广播时唤醒BleWakeReceiver。
 */
class BleCompanionManager(context: Context) {
    private val TAG = "BleCompanionManager"
    private val context = context.applicationContext
    private val prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Read on each use. When the feature is missing, deviceManager is null, startAssociation
     * returns false and the other companion calls are skipped.
     */
    val isCompanionDeviceManagerSupported: Boolean
        get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP)

    private val deviceManager: CompanionDeviceManager?
        get() = if (isCompanionDeviceManagerSupported) context.getSystemService(CompanionDeviceManager::class.java) else null

    /**
     * Asks the system to find the earbud; the chooser is started from [activity] for a result that
     * comes back through [handleAssociationResult]. Returns false when the request cannot be made.
     */
    fun startAssociation(activity: Activity, deviceNamePattern: String?, serviceUuid: String?, macAddress: String?): Boolean {
        val manager = deviceManager ?: return false
        return try {
            val scanFilter = ScanFilter.Builder().apply {
                serviceUuid?.let { setServiceUuid(ParcelUuid.fromString(it)) }
                // setDeviceAddress accepts only upper-case colon-separated addresses and throws
                // otherwise. Like a bad UUID string or regex, that lands in the catch and makes
                // the method return false.
                macAddress?.let { setDeviceAddress(it.uppercase()) }
            }.build()
            val deviceFilter = BluetoothLeDeviceFilter.Builder().apply {
                deviceNamePattern?.let { setNamePattern(Pattern.compile(it)) }
                setScanFilter(scanFilter)
            }.build()
            val request = AssociationRequest.Builder()
                .addDeviceFilter(deviceFilter)
                .setSingleDevice(macAddress != null)
                .build()
            manager.associate(request, object : CompanionDeviceManager.Callback() {
                // The system chooser's result reaches the activity's onActivityResult under
                // REQUEST_CODE_ASSOCIATE.
                override fun onAssociationPending(intentSender: IntentSender) {
                    activity.startIntentSenderForResult(intentSender, REQUEST_CODE_ASSOCIATE, null, 0, 0, 0)
                }

                // A failure reported here is only logged, because startAssociation has already
                // returned true.
                override fun onFailure(error: CharSequence?) {
                    Log.e(TAG, "设备关联失败: $error")
                }
            }, Handler(Looper.getMainLooper()))
            // true means the request was sent, not that a device was chosen.
            true
        } catch (e: Exception) {
            Log.e(TAG, "启动设备关联失败: ${e.message}", e)
            false
        }
    }

    /**
     * Reads the device the user chose, keeps its MAC and asks the system to tell
     * BleCompanionService when it appears. False for other requests and for a cancelled choice.
     */
    fun handleAssociationResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // A cancelled chooser gives a result code other than RESULT_OK, so nothing is saved.
        if (requestCode != REQUEST_CODE_ASSOCIATE || resultCode != Activity.RESULT_OK || data == null) return false
        // The AssociationInfo extra is read first. When it or its MAC is absent, the device of a
        // ScanResult under EXTRA_DEVICE is used; with neither, the method returns false.
        val association = data.getParcelableExtra(CompanionDeviceManager.EXTRA_ASSOCIATION, AssociationInfo::class.java)
        val mac = association?.deviceMacAddress?.toString()
            ?: data.getParcelableExtra(CompanionDeviceManager.EXTRA_DEVICE, ScanResult::class.java)?.device?.address
            ?: return false
        // The address is saved and observed in upper case, the form registerBackgroundScan and
        // clearAllAssociations also use.
        savePairedMacAddress(mac.uppercase())
        // A failure to observe presence is only logged; the MAC stays saved and the method still
        // returns true.
        try {
            deviceManager?.startObservingDevicePresence(mac.uppercase())
        } catch (e: Exception) {
            Log.e(TAG, "监听设备出现失败: ${e.message}", e)
        }
        return true
    }

    /** Starts a system scan for [macAddress] whose result is broadcast to BleWakeReceiver. */
    @SuppressLint("MissingPermission")
    fun registerBackgroundScan(macAddress: String) {
        val scanner = scanner() ?: return
        val filter = ScanFilter.Builder().setDeviceAddress(macAddress.uppercase()).build()
        // Low-power mode accepts slower detection for less battery use during background scanning.
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build()
        // The scan is identified by the PendingIntent, not by this object, and runs until
        // unregisterBackgroundScan stops it. The returned status code is only logged.
        val result = scanner.startScan(listOf(filter), settings, scanPendingIntent())
        Log.i(TAG, "后台扫描已注册: $macAddress, result=$result")
    }

    @SuppressLint("MissingPermission")
    fun unregisterBackgroundScan() {
        // stopScan matches the scan by an equal PendingIntent, which scanPendingIntent rebuilds
        // with the same action, class and request code.
        scanner()?.stopScan(scanPendingIntent())
        Log.i(TAG, "后台扫描已注销")
    }

    fun savePairedMacAddress(macAddress: String) {
        prefs.edit().putString(KEY_PAIRED_MAC, macAddress).apply()
    }

    fun getPairedMacAddress(): String? = prefs.getString(KEY_PAIRED_MAC, null)

    /**
     * Each association has its own try, so one failure does not stop the rest. The saved MAC is
     * removed even when the feature is unsupported.
     */
    fun clearAllAssociations() {
        deviceManager?.let { manager ->
            manager.myAssociations.forEach { info ->
                try {
                    info.deviceMacAddress?.let { manager.stopObservingDevicePresence(it.toString().uppercase()) }
                    manager.disassociate(info.id)
                } catch (e: Exception) {
                    Log.e(TAG, "解除关联失败: ${e.message}", e)
                }
            }
        }
        prefs.edit().remove(KEY_PAIRED_MAC).apply()
    }

    /**
     * Null when there is no adapter or Bluetooth is off; register and unregister then do nothing.
     */
    private fun scanner() =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bluetoothLeScanner

    /**
     * FLAG_MUTABLE lets the system add scan results as extras to the broadcast.
     * FLAG_UPDATE_CURRENT keeps a single PendingIntent for REQUEST_CODE_SCAN.
     */
    private fun scanPendingIntent(): PendingIntent {
        val intent = Intent(BleConst.ACTION_SCAN_RESULT).setClass(context, BleWakeReceiver::class.java)
        return PendingIntent.getBroadcast(
            context, REQUEST_CODE_SCAN, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

    companion object {
        /**
         * Public so the activity can match the association result in onActivityResult.
         */
        const val REQUEST_CODE_ASSOCIATE = 0x4201
        private const val REQUEST_CODE_SCAN = 0x4202
        private const val PREFS_NAME = "ble_companion"
        private const val KEY_PAIRED_MAC = "paired_mac_address"
    }
}
