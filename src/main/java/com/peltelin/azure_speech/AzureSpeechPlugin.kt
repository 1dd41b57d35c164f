package com.peltelin.azure_speech

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.lanridor.speech.tts.AudioDataListener
import com.lanridor.speech.tts.AudioOutputDevice
import com.lanridor.speech.tts.TtsEvent
import com.lanridor.speech.tts.TtsEventListener
import com.peltelin.azure_speech.tools.SimpleAudioReceiver
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * The azure_speech plugin: one method per helper call, named "helper.call" (asr., tts.) with the
 * call's arguments by name; the helpers' callbacks reach Dart as events with "source" and "type".
 */
class AzureSpeechPlugin : FlutterPlugin, MethodCallHandler {
  private lateinit var channel: MethodChannel
  private lateinit var eventChannel: EventChannel
  private lateinit var context: Context
  private var eventSink: EventChannel.EventSink? = null
  private val mainHandler = Handler(Looper.getMainLooper())

  private lateinit var asr: AzureAsrHelper
  private lateinit var tts: AzureTtsHelper

  companion object {
    private const val CHANNEL_NAME = "com.peltelin.azure_speech"
    private const val EVENT_CHANNEL_NAME = "com.peltelin.azure_speech/events"
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
    channel.setMethodCallHandler(this)
    eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, EVENT_CHANNEL_NAME)
    eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
      override fun onListen(arguments: Any?, events: EventChannel.EventSink?) { eventSink = events }
      override fun onCancel(arguments: Any?) { eventSink = null }
    })
    asr = AzureAsrHelper(context)
    tts = AzureTtsHelper(context)
    tts.addListener(object : TtsEventListener {
      override fun onEvent(event: TtsEvent) = send("tts", event.type.name, event.params)
    })
    tts.addAudioDataListener(object : AudioDataListener {
      override fun onAudioData(data: ByteArray) = send("tts", "audioData", mapOf("data" to data))
    })
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
    asr.dispose()
    tts.release()
  }

  /** Events may come from the SDK's threads: they reach Dart on the main thread. */
  private fun send(source: String, type: String, fields: Map<String, Any?> = emptyMap()) {
    mainHandler.post { eventSink?.success(mapOf("source" to source, "type" to type) + fields) }
  }

  private val recognizeCallback = object : AzureAsrHelper.ContinuousRecognizeCallback {
    override fun onRecognizing(recognizing: String?, detectedLanguage: String?) =
      send("asr", "recognizing", mapOf("text" to recognizing, "language" to detectedLanguage))
    override fun onResult(text: String?, detectedLanguage: String?) =
      send("asr", "result", mapOf("text" to text, "language" to detectedLanguage))
    override fun onError(code: Int, error: String?) = send("asr", "error", mapOf("code" to code, "message" to error))
    override fun onSessionStopped() = send("asr", "sessionStopped")
    override fun onSessionStarted() = send("asr", "sessionStarted")
    override fun onCanceled(reason: String?, errorDetails: String?) =
      send("asr", "canceled", mapOf("reason" to reason, "errorDetails" to errorDetails))
  }

  /** A callback forwarding the audio as events, when the call asks for one. */
  private fun audioDataCallback(call: MethodCall) = if (call.argument<Boolean>("audioDataCallback") != true) null
    else object : SimpleAudioReceiver.AudioDataCallback {
      override fun onAudio(data: ByteArray) = send("asr", "audioData", mapOf("data" to data))
    }

  private fun sourceType(call: MethodCall) =
    AzureAsrHelper.AudioSourceType.valueOf(call.argument<String>("audioSourceType") ?: "MICROPHONE")

  override fun onMethodCall(call: MethodCall, result: Result) {
    try {
      result.success(when (call.method) {
        "asr.initialize" -> asr.initialize(call.argument<String>("subscriptionKey") ?: "", call.argument<String>("region") ?: "",
          (call.argument<List<String>>("supportedLanguages") ?: listOf("zh-CN", "en-US")).toTypedArray(), sourceType(call))
        "asr.setupEventListeners" -> asr.setupEventListeners(recognizeCallback)
        "asr.startContinuousRecognition" -> asr.startContinuousRecognition(sourceType(call), audioDataCallback(call))
        "asr.stopContinuousRecognition" -> asr.stopContinuousRecognition()
        "asr.isContinuousRecognitionActive" -> asr.isContinuousRecognitionActive()
        "asr.saveAudioDataTo" -> asr.audioStream?.saveAudioDataTo(call.argument<ByteArray>("buffer")!!) != null
        "asr.enableRecord" -> { asr.enableRecord(call.argument<String>("filePath")!!, audioDataCallback(call)); true }
        "asr.pauseRecord" -> { asr.pauseRecord(); true }
        "asr.resumeRecord" -> { asr.resumeRecord(); true }
        "asr.stopRecord" -> { asr.stopRecord(call.argument<Boolean>("isSave") ?: true); true }
        "asr.moveFile" -> asr.moveFile(call.argument<String>("sourcePath")!!, call.argument<String>("destPath")!!)
        "asr.renameFile" -> asr.renameFile(call.argument<String>("filePath")!!, call.argument<String>("newName")!!)
        "asr.dispose" -> { asr.dispose(); true }
        "tts.initialize" -> tts.initialize(call.argument<String>("ttsAppId") ?: "", call.argument<String>("ttsAppToken") ?: "",
          call.argument<String>("ttsResource") ?: "", call.argument<String>("language") ?: "zh-CN")
        "tts.setVoice" -> tts.setVoice(call.argument<String>("voiceName")!!)
        "tts.speakOnce" -> tts.speakOnce(call.argument<String>("text")!!)
        "tts.speakStream" -> tts.speakStream(call.argument<String>("text")!!)
        "tts.flushStream" -> tts.flushStream()
        "tts.stop" -> tts.stop()
        "tts.setUseInternalPlayer" -> { tts.setUseInternalPlayer(call.argument<Boolean>("useInternalPlayer")!!); true }
        "tts.setAudioOutputDevice" -> tts.setAudioOutputDevice(AudioOutputDevice.valueOf(call.argument<String>("device")!!))
        "tts.release" -> { tts.release(); true }
        else -> return result.notImplemented()
      })
    } catch (e: Exception) {
      result.error("ERROR", e.message ?: e.toString(), null)
    }
  }
}
