/*
 * Bridges a Flutter app to a BLE device layer: Dart calls on the method channel are dispatched by
 * name to BleService, BleCompanionManager or BleRecord, and their return values go back as
 * replies. BleService callbacks flow the other way as maps tagged with a "type" key, sent over two
 * event channels: audio frames on the data channel, and scan, connection, wakeup and device-info
 * events on the status channel. Event sinks exist only while Dart is listening, and every send is
 * routed to the main looper. Device association spans two calls: startDeviceAssociation parks its
 * Result, and onActivityResult completes it when the system chooser returns. onAttachedToEngine
 * must run first, since it creates the channels, context and managers that everything else uses.
 */
package com.peltelin.ble_service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * One object serves as the plugin, the method handler, the activity-aware component and the
 * activity-result listener, and it registers itself with BleService to receive device callbacks.
 */
class BleServicePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, 
                         ActivityAware, PluginRegistry.ActivityResultListener,
                         BleService.Callback {
  private val TAG = "BleServicePlugin"
  
  /**
   * Set in the status channel's onListen and cleared in its onCancel; while it is null there is no
   * Dart listener, and sendEvent drops the event.
   */
  private var statusEventSink: EventChannel.EventSink? = null
  /**
   * Works the same way for the data channel, which carries only audio frames.
   */
  private var dataEventSink: EventChannel.EventSink? = null

  // 主线程Handler
  private val mainHandler = Handler(Looper.getMainLooper())
  
  // 方法通道
  private lateinit var methodChannel: MethodChannel
  private lateinit var context: Context
  
  // 事件通道
  private var statusEventChannel: EventChannel? = null
  private var dataEventChannel: EventChannel? = null
  
  // 管理器
  private lateinit var bleCompanionManager: BleCompanionManager
  private lateinit var bleRecord: BleRecord
  
  // Activity相关
  private var activity: Activity? = null
  /**
   * Holds the Result of startDeviceAssociation until onActivityResult answers it; null when no
   * association is pending.
   */
  private var pendingAssociationResult: MethodChannel.Result? = null
  
  /**
   * The stream handlers are installed before bleRecord is assigned, and the status onListen uses
   * bleRecord, so this relies on Dart subscribing only after this method has finished.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    Log.d(TAG, "BleServicePlugin onAttachedToEngine")
    
    // 初始化方法通道
    methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.peltelin.ble_service")
    methodChannel.setMethodCallHandler(this)
    
    // 设置事件通道
    setupEventChannels(flutterPluginBinding)
    
    // 初始化服务
    context = flutterPluginBinding.applicationContext
    
    // 初始化BleService
    BleService.initialize(context)
    
    // 注册回调
    BleService.addCallback(this)
    
    // 初始化工具类
    bleCompanionManager = BleCompanionManager(context)
    bleRecord = BleRecord.getInstance(context)
  }
  
  private fun setupEventChannels(binding: FlutterPlugin.FlutterPluginBinding) {
    // 设置数据事件通道
    val dataEventChannel = EventChannel(binding.binaryMessenger, "com.peltelin.ble_service/data_events")
    // Each channel keeps only the sink of its latest listener, so a second listen replaces the
    // first.
    dataEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
      override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        dataEventSink = events
      }
      
      override fun onCancel(arguments: Any?) {
        dataEventSink = null
      }
    })
    this.dataEventChannel = dataEventChannel
    
    // 设置状态事件通道
    val statusEventChannel = EventChannel(binding.binaryMessenger, "com.peltelin.ble_service/status_events")
    statusEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
      // The same sink is handed to bleRecord, so recording events share the status stream with
      // scan and connection events.
      override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        statusEventSink = events
        // 设置录音事件接收器
        bleRecord.setEventSink(statusEventSink)
      }
      
      override fun onCancel(arguments: Any?) {
        statusEventSink = null
      }
    })
    this.statusEventChannel = statusEventChannel
  }
  
  // Activity相关
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // The listener is added again on each attach because a reattach brings a new binding; without
    // it, association results would not reach onActivityResult after a configuration change.
    binding.addActivityResultListener(this)
    activity = binding.activity
  }
  
  override fun onDetachedFromActivityForConfigChanges() {
    // While activity is null, startDeviceAssociation fails with NO_ACTIVITY.
    activity = null
  }
  
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    binding.addActivityResultListener(this)
    activity = binding.activity
  }
  
  override fun onDetachedFromActivity() {
    activity = null
  }
  
  // 处理Activity结果
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // Results of other requests are left to other listeners, and a pending association call waits.
    if (requestCode != BleCompanionManager.REQUEST_CODE_ASSOCIATE) return false
    // Whether or not the manager handles it, any pending association call is completed here. A
    // cancelled choice therefore completes it with false.
    val isHandled = bleCompanionManager.handleAssociationResult(requestCode, resultCode, data)
    
    // Only the pending Result is answered here; the association state itself is held by
    // bleCompanionManager.
    if (isHandled) {
      val resultToSend = pendingAssociationResult
      
      // 调用Flutter结果回调
      if (resultToSend != null) {
        resultToSend.success(true)
        pendingAssociationResult = null
      }
      
      return true
    } else {
      val resultToSend = pendingAssociationResult
      
      // 确保在失败情况下也回调
      if (resultToSend != null) {
        resultToSend.success(false)
        pendingAssociationResult = null
      }
      // Both branches return true, so every association result is reported as consumed.
      return true
    }
  }
  
  // 通用事件发送方法，带异常处理和主线程保护
  private fun <T> sendEvent(eventSink: EventChannel.EventSink?, data: T, errorPrefix: String) {
    // For example, an audio frame arriving on a Bluetooth worker thread is posted to mainHandler,
    // while a callback already on the main thread is sent at once, because Flutter event sinks
    // must be used from the platform thread. A sink that throws is only logged, so one failed send
    // does not break the callback.
    if (eventSink == null) return
    if(Looper.myLooper()==Looper.getMainLooper()){
      try {
        eventSink?.success(data)
      } catch (e: Exception) {
        Log.e(TAG, "$errorPrefix: ${e.message}", e)
      }
      return;
    }
    mainHandler.post {
      try {
        eventSink?.success(data)
      } catch (e: Exception) {
        Log.e(TAG, "$errorPrefix: ${e.message}", e)
      }
    }
  }
  
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel.setMethodCallHandler(null)
    
    BleService.removeCallback(this)
    
    dataEventChannel?.setStreamHandler(null)
    statusEventChannel?.setStreamHandler(null)
  }
  
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "startScan" -> {
        // A missing uuids argument starts a scan with an empty list, and what an empty filter
        // means is left to BleService.
        val uuids = call.argument<List<String>>("uuids") ?: emptyList()
        result.success(BleService.startScan(uuids))
      }
      "stopScan" -> {
        result.success(BleService.stopScan())
      }
      "getDeviceList" -> {
        // A missing deviceName is passed to BleService as an empty string.
        val devName = call.argument<String>("deviceName") ?: ""
        val deviceInfos= BleService.getDeviceInfos(devName);
        Log.d(TAG,"getDeviceList $deviceInfos")
        
        result.success(deviceInfos)
      }
      "getDeviceInfo" -> {
        val address = call.argument<String>("address") ?: ""
        val deviceInfo= BleService.getDeviceInfo(address)
        Log.d(TAG,"getDeviceInfo $deviceInfo")
        result.success(deviceInfo)
      }
      "disconnect" -> {
        BleService.disconnect()
        // Replies with null because disconnect returns nothing.
        result.success(null)
      }
      "isConnected" -> {
        result.success(BleService.isConnected)
      }
      
      "getDeviceVersion" -> {
        result.success(BleService.getDeviceVersion())
      }
      "getProductId" -> {
        result.success(BleService.getProductId())
      }
      "getBatteryInfo", "getBatteryLevel" -> {
        result.success(BleService.getBatteryInfo())
      }
      "setWakeup" -> {
        // A missing wakeup argument leaves BleService.isWakeup unchanged, yet the call still
        // replies with an empty string.
        val isOn = call.argument<Boolean>("wakeup")
        if(isOn != null){
          BleService.isWakeup = isOn
        }
        result.success("")
      }
      "openEncoder" -> {
        result.success(BleService.openEncoder())
      }
      "closeCodec" -> {
        result.success(BleService.closeCodec())
      }
      "openDecoder" -> {
        result.success(BleService.openDecoder())
      }
      "openA2DPDecoder" -> {
        result.success(BleService.openA2DPDecoder())
      }
      "playA2DP" -> {
        result.success(BleService.playA2DP())
      }
      "toggleRecording" -> {
        // Recording work runs off the main thread, and the reply is posted back to mainHandler
        // because a MethodChannel.Result must be answered on the platform thread. Any exception
        // becomes a RECORDING_ERROR reply that carries its message.
        GlobalScope.launch {
          try {
            bleRecord.toggleRecording()
            mainHandler.post { result.success(true) }
          } catch (e: Exception) {
            mainHandler.post {result.error("RECORDING_ERROR", "Failed to toggle recording: ${e.message}", null)}
          }
        }
      }
      "verifyDeviceCanPair" -> {
        // 不做验证，直接返回true
        result.success(true)
      }
      "isBleConnected" -> {
        result.success(BleService.isConnected)
      }
      "isCompanionSupported" -> {
        result.success(bleCompanionManager.isCompanionDeviceManagerSupported)
      }
      "startDeviceAssociation" -> {
        // The Result is stored before the checks so onActivityResult can find it; each failure
        // path below clears it before replying with an error, so the same Result is not answered
        // twice.
        pendingAssociationResult = result
        
        val deviceNamePattern = call.argument<String>("deviceNamePattern")
        val serviceUuid = call.argument<String>("serviceUuid")
        val macAddress = call.argument<String>("macAddress")
        
        val currentActivity = activity
        if (currentActivity == null) {
          pendingAssociationResult = null
          result.error("NO_ACTIVITY", "没有可用的Activity", null)
          return
        }
        
        // On success no reply is sent here; onActivityResult sends it when the chooser returns.
        if (!bleCompanionManager.startAssociation(currentActivity, deviceNamePattern, serviceUuid, macAddress)) {
          pendingAssociationResult = null
          result.error("FAILED", "启动设备关联失败", null)
        }
      }
      "registerBackgroundScan" -> {
        val macAddress = call.argument<String>("macAddress")
        // isNullOrEmpty rejects both a missing and an empty address, unlike savePairedMacAddress
        // below, which rejects only a missing one.
        if (macAddress.isNullOrEmpty()) {
          result.error("INVALID_ARGUMENT", "MAC地址不能为空", null)
        } else {
          bleCompanionManager.registerBackgroundScan(macAddress)
          result.success(true)
        }
      }
      "unregisterBackgroundScan" -> {
        bleCompanionManager.unregisterBackgroundScan()
        result.success(true)
      }
      "savePairedMacAddress" -> {
        val macAddress = call.argument<String>("macAddress")
        if (macAddress != null) {
          bleCompanionManager.savePairedMacAddress(macAddress)
          result.success(true)
        } else {
          result.error("INVALID_ARGUMENT", "MAC地址参数不能为空", null)
        }
      }
      "getPairedMacAddress" -> {
        result.success(bleCompanionManager.getPairedMacAddress())
      }
      "clearAssociations" -> {
        bleCompanionManager.clearAllAssociations()
        result.success(true)
      }
      
      // 录音功能
      "saveRecording" -> {
        // Follows the same pattern as toggleRecording, with SAVE_ERROR as the error code.
        GlobalScope.launch {
          try {
            bleRecord.saveRecording()
            mainHandler.post { result.success(true) }
          } catch (e: Exception) {
            mainHandler.post {result.error("SAVE_ERROR", "Failed to save recording: ${e.message}", null)}
          }
        }
      }
      "toggleMarked" -> {
        bleRecord.toggleMarked()
        result.success(true)
      }
      "getFileName" -> {
        result.success(bleRecord.fileName)
      }
      "setNewName" -> {
        // A missing name is ignored but still reported as success.
        call.argument<String>("name")?.let {
          bleRecord.setNewName(it)
        }
        result.success(true)
      }
      
      else -> {
        result.notImplemented()
      }
    }
  }
  
  // BleService.Callback 实现
  override fun onScanResult(devices: List<Map<String, Any>>) {
    // Empty scan batches are dropped, so Dart sees only batches that contain devices.
    if (devices.isNotEmpty()) {
      sendEvent(statusEventSink, mapOf("type" to "scanResult", "devices" to devices), "发送扫描结果异常")
    }
  }
  
  override fun onConnectionStateChanged(state: Int) {
    // For example, a state value outside the five BleConst constants, say 99, is sent with
    // stateStr "Unknown State(99)"; the raw number is included in every case.
    val stateStr = when(state) {
      BleConst.STATE_DISCONNECTED -> "Disconnected"
      BleConst.STATE_CONNECTING -> "Connecting"
      BleConst.STATE_CONNECTED -> "Connected"
      BleConst.STATE_DISCONNECTING -> "Disconnecting"
      BleConst.STATE_ERROR -> "Connection Error"
      else -> "Unknown State($state)"
    }
    
    val stateData = mapOf(
      "type" to "connectionStateChanged",
      "state" to state,
      "stateStr" to stateStr
    )
    
    sendEvent(statusEventSink, stateData, "发送连接状态异常")
  }
  
  override fun onAudioDataReceived(data: ByteArray) {
    // Audio goes on its own channel, so a listener can subscribe to status events without
    // receiving audio.
    sendEvent(dataEventSink, mapOf("type" to "audioData", "data" to data), "发送音频数据异常")
  }
  
  override fun onWakeupSignalReceived() {
    sendEvent(statusEventSink, mapOf("type" to "wakeup"), "发送唤醒信号异常")
  }
  
  override fun onDeviceInfoReceived(infoType: Int, infoData: Map<String, Any>) {
    // infoData is copied, so the caller's map is left untouched; the "type" and "result" keys are
    // then written and replace any keys of the same name. For example, {"version":"1.2"} with
    // infoType 3 becomes {"version":"1.2","type":"deviceInfo","result":3}.
    var mutableData = infoData.toMutableMap()
    mutableData.put("type","deviceInfo"); 
    mutableData.put("result",infoType); 

    sendEvent(statusEventSink, mutableData, "发送设备信息异常")
  }
  
  /**
   * Left-channel audio is accepted but not forwarded to Dart.
   */
  override fun onLeftAudioDataReceived(data: ByteArray) {
  }
}
