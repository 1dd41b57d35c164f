/*
 * Wraps the platform Bluetooth adapter to list the devices connected on the A2DP or headset
 * profile and to forward adapter power and link changes to a listener. A device query either
 * reuses a profile proxy cached in a field or requests one through getProfileProxy, which races a
 * 3-second main-thread timeout, and an AtomicBoolean lets at most one answer reach the callback.
 * Proxies stay cached until the service disconnects or dispose closes them. Monitoring registers
 * one broadcast receiver, reports the current state at once and forwards translated events through
 * stateCallback until stopBluetoothStateMonitoring clears both. Every device is a string map with
 * name and address, plus isActive for query results.
 */
package com.peltelin.classic_bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 经典蓝牙辅助类 - 提供批量获取已连接设备、监听蓝牙状态等功能
 */
class ClassicBluetoothHelper(private val context: Context) {

    /**
     * Log tag for the active-device lookup warnings and the proxy-closing errors.
     */
    private val TAG = "ClassicBluetoothHelper"

    // 蓝牙代理，用于获取已连接设备
    private var a2dpProxy: BluetoothProfile? = null
    /**
     * Set in onServiceConnected, cleared in onServiceDisconnected and closed in dispose; a
     * non-null value lets later queries skip getProfileProxy and answer synchronously.
     */
    private var headsetProxy: BluetoothProfile? = null

    // 蓝牙状态监听器
    private var bluetoothReceiver: BroadcastReceiver? = null
    /**
     * The receiver reads this field on every broadcast, so a later start call can swap the
     * listener without registering again.
     */
    private var stateCallback: BluetoothStateCallback? = null

    // 蓝牙设备回调接口
    interface BluetoothDevicesCallback {
        /**
         * Each map holds "name", "address" and "isActive", with isActive as the string "true" or
         * "false". This is called on the caller's thread when a proxy is cached, and from the
         * service listener otherwise.
         */
        fun onSuccess(devices: List<Map<String, String>>)
        /**
         * Codes raised by this class are NO_ADAPTER, PERMISSION_DENIED, TIMEOUT, DEVICE_ERROR and
         * BLUETOOTH_ERROR.
         */
        fun onError(code: String, message: String)
    }

    // 蓝牙状态变化回调接口
    interface BluetoothStateCallback {
        fun onBluetoothStateChanged(state: BluetoothState)
        /**
         * Connect and disconnect maps carry only name and address, with no isActive key.
         */
        fun onDeviceConnected(device: Map<String, String>)
        fun onDeviceDisconnected(device: Map<String, String>)
    }

    // 蓝牙状态枚举
    enum class BluetoothState {
        /**
         * Only reportCurrentBluetoothState yields UNKNOWN, for an adapter state outside the four
         * below; the receiver drops such states instead.
         */
        UNKNOWN,
        OFF,
        ON,
        TURNING_ON,
        TURNING_OFF
    }

    /**
     * 检查蓝牙权限
     */
    private fun hasBluetoothConnectPermission(): Boolean {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31), so on older
        // releases the check is skipped.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * 获取蓝牙开关状态
     */
    fun isBluetoothEnabled(): Boolean {
        // A missing adapter and any exception both read as disabled.
        return try {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            bluetoothAdapter?.isEnabled ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 获取已连接的A2DP设备（如耳机、音响）
     */
    fun getConnectedA2dpDevices(callback: BluetoothDevicesCallback) {
        getConnectedBluetoothDevices(BluetoothProfile.A2DP, callback)
    }

    /**
     * 获取已连接的耳机设备
     */
    fun getConnectedHeadsetDevices(callback: BluetoothDevicesCallback) {
        getConnectedBluetoothDevices(BluetoothProfile.HEADSET, callback)
    }

    /**
     * 获取指定类型的已连接蓝牙设备
     */
    fun getConnectedBluetoothDevices(profile: Int, callback: BluetoothDevicesCallback) {
        // The adapter and permission checks run before the try, so their errors are reported
        // synchronously and never touch the flag below.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null) {
            callback.onError("NO_ADAPTER", "没有找到蓝牙适配器")
            return
        }

        if (!hasBluetoothConnectPermission()) {
            callback.onError("PERMISSION_DENIED", "缺少蓝牙连接权限")
            return
        }

        // Shared by the timeout, the service connection and the catch below: the first to report wins.
        val isCallbackCalled = AtomicBoolean(false)
        try {
            // 先尝试使用已存在的代理
            val existingProxy = when (profile) {
                BluetoothProfile.HEADSET -> headsetProxy
                BluetoothProfile.A2DP -> a2dpProxy
                else -> null
            }

            if (existingProxy != null) {
                // The cached path answers synchronously and starts no timeout; an exception here
                // ends in the catch below as BLUETOOTH_ERROR.
                processDeviceList(existingProxy, profile, callback)
                return
            }

            // 设置超时机制
            val timeoutHandler = Handler(Looper.getMainLooper())
            // Runs on the main looper after 3000 ms and does nothing if a service connection or
            // the catch has already set the flag.
            val timeoutRunnable = Runnable {
                if (isCallbackCalled.compareAndSet(false, true)) {
                    callback.onError("TIMEOUT", "获取蓝牙设备超时")
                }
            }

            // 启动超时计时器
            timeoutHandler.postDelayed(timeoutRunnable, 3000)

            val serviceListener = object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profileId: Int, proxy: BluetoothProfile) {
                    // Cancels the pending timeout before any other work.
                    timeoutHandler.removeCallbacks(timeoutRunnable)

                    // A connection for any other profile is ignored.
                    if (profileId == profile) {
                        // 保存代理对象
                        // A proxy cached by an earlier request for the same profile is closed, not dropped.
                        when (profileId) {
                            BluetoothProfile.HEADSET -> {
                                // The identity check keeps the same proxy object from being closed
                                // when it is delivered again.
                                headsetProxy?.takeIf { it !== proxy }?.let { bluetoothAdapter.closeProfileProxy(profileId, it) }
                                headsetProxy = proxy
                            }
                            BluetoothProfile.A2DP -> {
                                a2dpProxy?.takeIf { it !== proxy }?.let { bluetoothAdapter.closeProfileProxy(profileId, it) }
                                a2dpProxy = proxy
                            }
                        }

                        // 处理设备列表
                        if (isCallbackCalled.compareAndSet(false, true)) {
                            try {
                                processDeviceList(proxy, profileId, callback)
                            } catch (e: Exception) {
                                // DEVICE_ERROR covers failures while reading the devices;
                                // BLUETOOTH_ERROR covers failures in the setup call.
                                callback.onError("DEVICE_ERROR", "处理设备信息时出错")
                            }
                        }

                        // 不在这里关闭代理，统一在dispose中关闭
                    }
                }

                // The reference is dropped without being closed, so the next query for that
                // profile requests a fresh proxy.
                override fun onServiceDisconnected(profileId: Int) {
                    when (profileId) {
                        BluetoothProfile.HEADSET -> headsetProxy = null
                        BluetoothProfile.A2DP -> a2dpProxy = null
                    }
                }
            }

            // The result arrives through serviceListener. The Boolean return is not checked, so a
            // request that never connects ends in the TIMEOUT error.
            bluetoothAdapter.getProfileProxy(context, serviceListener, profile)
        } catch (e: Exception) {
            // For example, if getProfileProxy throws after the timeout was posted, this sets the
            // flag, and the later timeout runnable then reports nothing.
            if (isCallbackCalled.compareAndSet(false, true)) {
                callback.onError("BLUETOOTH_ERROR", "获取蓝牙设备失败")
            }
        }
    }

    /**
     * 处理设备列表
     */
    private fun processDeviceList(
        proxy: BluetoothProfile,
        profileType: Int,
        callback: BluetoothDevicesCallback
    ) {
        // The fallback in getActiveDeviceFallback reads this list a second time.
        val connectedDevices = proxy.connectedDevices
        val activeDevice = getActiveDevice(proxy, profileType)

        val deviceList = connectedDevices.map { device ->
            val isActive = activeDevice?.address == device.address
            mapOf(
                "name" to (device.name ?: "未知设备"),
                "address" to device.address,
                "isActive" to isActive.toString()
            )
        }

        callback.onSuccess(deviceList)
    }

    /**
     * 获取当前活跃设备
     */
    private fun getActiveDevice(proxy: BluetoothProfile, profile: Int): BluetoothDevice? {
        // getActiveDevice is looked up by reflection on the proxy's runtime class.
        // getDeclaredMethod finds only methods declared on that exact class, and any failure falls
        // back to the first connected device.
        return when (profile) {
            BluetoothProfile.HEADSET -> {
                try {
                    val headsetClass = proxy.javaClass
                    val method = headsetClass.getDeclaredMethod("getActiveDevice")
                    method.isAccessible = true
                    // A non-device result becomes null through as? and does not trigger the
                    // fallback.
                    method.invoke(proxy) as? BluetoothDevice
                } catch (e: Exception) {
                    Log.w(TAG, "无法获取活跃设备: ${e.message}")
                    getActiveDeviceFallback(proxy)
                }
            }
            BluetoothProfile.A2DP -> {
                try {
                    val a2dpClass = proxy.javaClass
                    val method = a2dpClass.getDeclaredMethod("getActiveDevice")
                    method.isAccessible = true
                    method.invoke(proxy) as? BluetoothDevice
                } catch (e: Exception) {
                    Log.w(TAG, "无法获取活跃设备: ${e.message}")
                    getActiveDeviceFallback(proxy)
                }
            }
            else -> null
        }
    }

    /**
     * 备用方法获取活跃设备
     */
    private fun getActiveDeviceFallback(proxy: BluetoothProfile): BluetoothDevice? {
        return try {
            // Returns the first connected device, or null when none is connected; the one-device
            // and many-device branches give the same result.
            val connectedDevices = proxy.connectedDevices
            // 在单设备连接模式下，返回第一个设备作为活跃设备
            if (connectedDevices.size == 1) {
                connectedDevices.first()
            } else {
                // 多设备连接时，返回第一个设备
                connectedDevices.firstOrNull()
            }
        } catch (e: Exception) {
            Log.w(TAG, "备用方法获取活跃设备失败: ${e.message}")
            null
        }
    }

    /**
     * 开始监听蓝牙状态变化
     */
    fun startBluetoothStateMonitoring(callback: BluetoothStateCallback) {
        // The callback is assigned before the null check, so a repeat call replaces the listener
        // but neither registers again nor reports the current state again.
        stateCallback = callback
        
        if (bluetoothReceiver == null) {
            bluetoothReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    when (intent?.action) {
                        BluetoothAdapter.ACTION_STATE_CHANGED -> {
                            // A missing extra yields ERROR, which matches no branch, so nothing is
                            // reported.
                            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                            when (state) {
                                BluetoothAdapter.STATE_OFF -> {
                                    stateCallback?.onBluetoothStateChanged(BluetoothState.OFF)
                                }
                                BluetoothAdapter.STATE_ON -> {
                                    stateCallback?.onBluetoothStateChanged(BluetoothState.ON)
                                }
                                BluetoothAdapter.STATE_TURNING_ON -> {
                                    stateCallback?.onBluetoothStateChanged(BluetoothState.TURNING_ON)
                                }
                                BluetoothAdapter.STATE_TURNING_OFF -> {
                                    stateCallback?.onBluetoothStateChanged(BluetoothState.TURNING_OFF)
                                }
                            }
                        }
                        BluetoothDevice.ACTION_ACL_CONNECTED -> {
                            // From API 33 the typed getParcelableExtra overload is used; older
                            // releases use the deprecated untyped one.
                            val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                intent?.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                            } else {
                                @Suppress("DEPRECATION")
                                intent?.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                            }
                            // An intent without a device extra is dropped.
                            device?.let {
                                val deviceInfo = mapOf(
                                    "name" to (it.name ?: "未知设备"),
                                    "address" to it.address
                                )
                                stateCallback?.onDeviceConnected(deviceInfo)
                            }
                        }
                        BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                            val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                intent?.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                            } else {
                                @Suppress("DEPRECATION")
                                intent?.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                            }
                            device?.let {
                                val deviceInfo = mapOf(
                                    "name" to (it.name ?: "未知设备"),
                                    "address" to it.address
                                )
                                stateCallback?.onDeviceDisconnected(deviceInfo)
                            }
                        }
                    }
                }
            }

            // 注册广播接收器
            val filter = IntentFilter().apply {
                // These three actions must match the branches handled in onReceive.
                addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            }
            // Registered on the helper's context. It stays registered until
            // stopBluetoothStateMonitoring runs, which dispose also calls.
            context.registerReceiver(bluetoothReceiver, filter)
            
            // 立即报告当前蓝牙状态
            reportCurrentBluetoothState()
        }
    }

    /**
     * 报告当前蓝牙状态
     */
    private fun reportCurrentBluetoothState() {
        // With no adapter nothing is reported, not even UNKNOWN.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter != null) {
            val state = when (bluetoothAdapter.state) {
                BluetoothAdapter.STATE_OFF -> BluetoothState.OFF
                BluetoothAdapter.STATE_ON -> BluetoothState.ON
                BluetoothAdapter.STATE_TURNING_ON -> BluetoothState.TURNING_ON
                BluetoothAdapter.STATE_TURNING_OFF -> BluetoothState.TURNING_OFF
                else -> BluetoothState.UNKNOWN
            }
            stateCallback?.onBluetoothStateChanged(state)
        }
    }

    /**
     * 停止蓝牙状态监听
     */
    fun stopBluetoothStateMonitoring() {
        bluetoothReceiver?.let {
            try {
                // An exception here, such as for an already unregistered receiver, is swallowed so
                // that the field is still cleared.
                context.unregisterReceiver(it)
            } catch (e: Exception) {
                // 忽略取消注册时的异常
            }
            bluetoothReceiver = null
        }
        // The callback is cleared even when no receiver was registered.
        stateCallback = null
    }

    /**
     * 清理资源
     */
    fun dispose() {
        // 停止蓝牙状态监听
        stopBluetoothStateMonitoring()

        // With no adapter there are no proxies to close.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return
        
        // 关闭代理 - 统一在此处关闭所有代理
        a2dpProxy?.let {
            try {
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, it)
            } catch (e: Exception) {
                Log.e(TAG, "关闭A2DP代理失败", e)
            }
            // The reference is cleared even if closing failed, so the next query requests a new
            // proxy.
            a2dpProxy = null
        }
        headsetProxy?.let {
            try {
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, it)
            } catch (e: Exception) {
                Log.e(TAG, "关闭HEADSET代理失败", e)
            }
            // After dispose both caches are empty, and a later query starts a new getProfileProxy
            // round.
            headsetProxy = null
        }
    }
}
