/*
 * Bridges Flutter to Android classic Bluetooth. A method channel answers requests for whether the
 * adapter is enabled and for the devices connected on the headset profile. An event channel
 * streams adapter-state changes and device connect and disconnect events as maps. All the work is
 * delegated to ClassicBluetoothHelper, which is built once per engine attachment. The shared
 * eventSink is set when Dart starts listening and cleared on cancel, so events raised with no
 * listener are dropped.
 */
package com.peltelin.classic_bluetooth

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** ClassicBluetoothPlugin - Android蓝牙插件 */
class ClassicBluetoothPlugin: FlutterPlugin, MethodCallHandler {
    private val TAG = "ClassicBluetoothPlugin"
    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private lateinit var context: Context
    private lateinit var bluetoothHelper: ClassicBluetoothHelper
    /**
     * Non-null only between onListen and onCancel; sendEvent reads it, so events raised before a
     * listener exists or after cancellation go nowhere.
     */
    private var eventSink: EventSink? = null

    /**
     * The helper is created before either handler is registered, because both handlers use it and
     * would fail on an uninitialized lateinit property.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        bluetoothHelper = ClassicBluetoothHelper(context)
        
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.peltelin.classic_bluetooth/methods")
        channel.setMethodCallHandler(this)
        
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "com.peltelin.classic_bluetooth/events")
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
                // The sink must be assigned first, since both the monitoring callbacks and the
                // immediate snapshot below send through it.
                startBluetoothStateMonitoring()
                
                // 立即发送当前蓝牙状态
                reportCurrentBluetoothState()
            }

            override fun onCancel(arguments: Any?) {
                // Clearing the sink before stopping monitoring means any callback that arrives
                // meanwhile is silently dropped by sendEvent.
                eventSink = null
                bluetoothHelper.stopBluetoothStateMonitoring()
            }
        })
    }

    /**
     * Unknown method names get notImplemented, so the Dart side receives a MissingPluginException.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getConnectedDevices" -> getConnectedDevices(result)
            "isBluetoothEnabled" -> result.success(bluetoothHelper.isBluetoothEnabled())
            else -> result.notImplemented()
        }
    }
    
    private fun getConnectedDevices(result: Result) {
        // With Bluetooth off, the call completes at once with an empty list instead of an error,
        // and the helper is never queried.
        if (!bluetoothHelper.isBluetoothEnabled()) {
            result.success(emptyList<Map<String, String>>())
            return
        }
        
        // 配置文件常量值
        val HEADSET_PROFILE = android.bluetooth.BluetoothProfile.HEADSET
        
        // 获取已连接设备
        bluetoothHelper.getConnectedBluetoothDevices(
            HEADSET_PROFILE,
            object : ClassicBluetoothHelper.BluetoothDevicesCallback {
                // The Result is completed only from inside these callbacks, so the Dart future
                // stays pending until the helper calls one of them.
                override fun onSuccess(devices: List<Map<String, String>>) {
                    result.success(devices)
                }

                override fun onError(code: String, message: String) {
                    result.error(code, message, null)
                }
            }
        )
    }

    /**
     * Handlers are detached before the helper is disposed, so no new Dart call or listen request
     * can reach a disposed helper.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        bluetoothHelper.stopBluetoothStateMonitoring()
        bluetoothHelper.dispose()
    }
    
    /**
     * 立即上报当前蓝牙状态
     */
    private fun reportCurrentBluetoothState() {
        try {
            // Reads the adapter directly rather than through the helper; on a device without
            // Bluetooth it is null and no event is sent.
            val adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter()
            if (adapter != null) {
                // Uses the same strings as the monitoring callback, e.g. STATE_TURNING_ON becomes
                // "turningOn"; any other value maps to "unknown".
                val state = when(adapter.state) {
                    android.bluetooth.BluetoothAdapter.STATE_ON -> "on"
                    android.bluetooth.BluetoothAdapter.STATE_OFF -> "off"
                    android.bluetooth.BluetoothAdapter.STATE_TURNING_ON -> "turningOn"
                    android.bluetooth.BluetoothAdapter.STATE_TURNING_OFF -> "turningOff"
                    else -> "unknown"
                }
                
                val event = mapOf(
                    "type" to "stateChanged",
                    "state" to state,
                    "timestamp" to System.currentTimeMillis()
                )
                
                sendEvent(event)
            }
        } catch (e: Exception) {
            // Any exception is logged and swallowed, so the listener simply gets no initial
            // snapshot.
            Log.e(TAG, "蓝牙状态获取失败", e)
        }
    }

    // 开始系统级蓝牙状态监听
    private fun startBluetoothStateMonitoring() {
        // Each callback turns the helper's data into a plain map of strings and numbers, which the
        // event channel's standard codec can carry.
        bluetoothHelper.startBluetoothStateMonitoring(object : ClassicBluetoothHelper.BluetoothStateCallback {
            override fun onBluetoothStateChanged(state: ClassicBluetoothHelper.BluetoothState) {
                // 映射到状态字符串
                val stateString = when (state) {
                    ClassicBluetoothHelper.BluetoothState.ON -> "on"
                    ClassicBluetoothHelper.BluetoothState.OFF -> "off"
                    ClassicBluetoothHelper.BluetoothState.TURNING_ON -> "turningOn"
                    ClassicBluetoothHelper.BluetoothState.TURNING_OFF -> "turningOff"
                    ClassicBluetoothHelper.BluetoothState.UNKNOWN -> "unknown"
                }
                
                // 发送事件
                val event = mapOf(
                    "type" to "stateChanged",
                    "state" to stateString,
                    "timestamp" to System.currentTimeMillis()
                )
                
                sendEvent(event)
            }

            override fun onDeviceConnected(device: Map<String, String>) {
                // 设备连接事件
                val event = mapOf(
                    "type" to "deviceConnected",
                    "device" to mapOf(
                        "name" to (device["name"] ?: "未知设备"),
                        "address" to (device["address"] ?: "")
                    ),
                    "timestamp" to System.currentTimeMillis()
                )
                
                sendEvent(event)
            }

            // Builds the same shape as the connected event; only the type value differs.
            override fun onDeviceDisconnected(device: Map<String, String>) {
                // 设备断开连接事件
                val event = mapOf(
                    "type" to "deviceDisconnected",
                    "device" to mapOf(
                        "name" to (device["name"] ?: "未知设备"),
                        "address" to (device["address"] ?: "")  
                    ),
                    "timestamp" to System.currentTimeMillis()
                )
                
                sendEvent(event)
            }
        })
    }
    
    /**
     * Exceptions from the sink are logged rather than propagated, so a failing send never breaks
     * the helper callback that triggered it.
     */
    private fun sendEvent(event: Map<String, Any>) {
        try {
            eventSink?.success(event) ?: return
        } catch (e: Exception) {
            Log.e(TAG, "事件发送失败", e)
        }
    }
}
