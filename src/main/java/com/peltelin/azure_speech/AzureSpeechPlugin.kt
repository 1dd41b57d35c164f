/*
 * Bridges Dart method calls to three native speech helpers (AzureAsrHelper, AzureTtsHelper and
 * IntegratedSpeechTranslationService) and sends their callbacks back over an event channel.
 * onAttachedToEngine must run first, because it creates the channels and the helpers and registers
 * the TTS listeners. onDetachedFromEngine unhooks the channel handlers, frees each helper and
 * cancels the coroutine scope. onMethodCall turns a call's named arguments into helper arguments
 * and replies at once, except translation.initialize and translation.synthesizeTextToAudio, which
 * suspend and reply through later. Every callback path goes through send, which posts one map per
 * event to the main thread.
 */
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
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The azure_speech plugin: one method per helper call, named "helper.call" (asr., tts., translation.) with
 * the call's arguments by name (configurations as maps by their field names); the helpers' callbacks reach Dart as events with "source" and "type".
 */
class AzureSpeechPlugin : FlutterPlugin, MethodCallHandler {
  private lateinit var channel: MethodChannel
  private lateinit var eventChannel: EventChannel
  private lateinit var context: Context
  /**
   * Set by the stream handler while Dart listens and cleared on cancel. send reads it only when
   * its posted runnable runs, so events arriving while no one listens are dropped.
   */
  private var eventSink: EventChannel.EventSink? = null
  private val mainHandler = Handler(Looper.getMainLooper())

  private lateinit var asr: AzureAsrHelper
  private lateinit var tts: AzureTtsHelper
  private lateinit var translation: IntegratedSpeechTranslationService
  /**
   * MainScope runs launched blocks on the main dispatcher. Cancelling it on detach ends any block
   * still suspended in later.
   */
  private val scope = MainScope()

  companion object {
    private const val CHANNEL_NAME = "com.peltelin.azure_speech"
    private const val EVENT_CHANNEL_NAME = "com.peltelin.azure_speech/events"
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
    channel.setMethodCallHandler(this)
    eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, EVENT_CHANNEL_NAME)
    // onListen and onCancel only swap the sink; the helpers keep calling back either way, and send
    // drops what finds no sink.
    eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
      override fun onListen(arguments: Any?, events: EventChannel.EventSink?) { eventSink = events }
      override fun onCancel(arguments: Any?) { eventSink = null }
    })
    asr = AzureAsrHelper(context)
    tts = AzureTtsHelper(context)
    translation = IntegratedSpeechTranslationService(context)
    // A TTS event keeps its enum name as the type, so an ERROR event arrives as type "ERROR" with
    // its params (such as errorCode) beside source "tts".
    tts.addListener(object : TtsEventListener {
      override fun onEvent(event: TtsEvent) = send("tts", event.type.name, event.params)
    })
    tts.addAudioDataListener(object : AudioDataListener {
      // The synthesized bytes go out under "data"; the standard codec hands a ByteArray to Dart as
      // a Uint8List.
      override fun onAudioData(data: ByteArray) = send("tts", "audioData", mapOf("data" to data))
    })
  }

  /**
   * The handlers are removed before the helpers are freed, so later calls from Dart are no longer
   * dispatched to helpers being released.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
    asr.dispose()
    tts.release()
    translation.dispose()
    scope.cancel()
  }

  /** Events may come from the SDK's threads: they reach Dart on the main thread. */
  private fun send(source: String, type: String, fields: Map<String, Any?> = emptyMap()) {
    // Kotlin's map plus puts fields after source and type, so a field with either key would
    // replace them. Example: send("asr", "error", mapOf("code" to 1000, "message" to m)) posts
    // {source=asr, type=error, code=1000, message=m}.
    mainHandler.post { eventSink?.success(mapOf("source" to source, "type" to type) + fields) }
  }

  /**
   * Passed on every asr.setupEventListeners call. Each recognition callback becomes an "asr" event
   * named after the callback, and null text or language is sent as a null value.
   */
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

  private val translationCallback = object : IntegratedSpeechTranslationService.ServiceEventCallback {
    override fun onServiceInitialized() = send("translation", "serviceInitialized")
    override fun onRecognitionStarted() = send("translation", "recognitionStarted")
    override fun onRecognitionStopped() = send("translation", "recognitionStopped")
    // Confidence and progress are widened to Double before sending, e.g. 0.75f becomes 0.75.
    override fun onRecognizing(text: String, language: String, confidence: Float) =
      send("translation", "recognizing", mapOf("text" to text, "language" to language, "confidence" to confidence.toDouble()))
    override fun onRecognized(text: String, language: String, confidence: Float) =
      send("translation", "recognized", mapOf("text" to text, "language" to language, "confidence" to confidence.toDouble()))
    override fun onTranslationStarted(text: String) = send("translation", "translationStarted", mapOf("text" to text))
    override fun onTranslated(originalText: String, translatedText: String, targetLanguage: String) = send("translation", "translated",
      mapOf("originalText" to originalText, "translatedText" to translatedText, "targetLanguage" to targetLanguage))
    override fun onTranslationFailed(text: String, error: String) =
      send("translation", "translationFailed", mapOf("text" to text, "error" to error))
    override fun onSynthesisStarted(text: String) = send("translation", "synthesisStarted", mapOf("text" to text))
    override fun onSynthesisProgress(text: String, progress: Float) =
      send("translation", "synthesisProgress", mapOf("text" to text, "progress" to progress.toDouble()))
    override fun onSynthesisCompleted(text: String) = send("translation", "synthesisCompleted", mapOf("text" to text))
    override fun onSynthesisFailed(text: String, error: String) =
      send("translation", "synthesisFailed", mapOf("text" to text, "error" to error))
    override fun onSynthesisAudioGenerated(text: String, audioData: ByteArray) =
      send("translation", "synthesisAudioGenerated", mapOf("text" to text, "audioData" to audioData))
    override fun onError(component: String, error: String) =
      send("translation", "error", mapOf("component" to component, "error" to error))
    override fun onStateChanged(component: String, isActive: Boolean) =
      send("translation", "stateChanged", mapOf("component" to component, "isActive" to isActive))
  }

  /**
   * A missing subscriptionKey or region becomes an empty string rather than an error.
   */
  private fun azureConfigOf(m: Map<String, String>) = AzureConfiguration(m["subscriptionKey"] ?: "", m["region"] ?: "")

  /**
   * Region and endpoint replace the constructor's defaults only when the map holds them, e.g. a
   * map with only endpoint keeps the default region.
   */
  private fun translationConfigOf(m: Map<String, String>) = TranslationConfiguration(m["accessKey"] ?: "", m["secretKey"] ?: "")
    .let { it.copy(region = m["region"] ?: it.region, endpoint = m["endpoint"] ?: it.endpoint) }

  /** Fields left out keep their defaults. */
  private fun serviceConfigOf(m: Map<String, Any?>) = IntegratedSpeechTranslationService.ServiceConfiguration().run {
    // A value of another type makes its cast throw ClassCastException, which the caller's catch
    // reports as an "ERROR" reply. translationTimeout goes through Number because the codec sends
    // a Dart int as Integer when it fits 32 bits and as Long otherwise: 30000 arrives as Integer
    // and becomes 30000L.
    copy(sourceLanguage = m["sourceLanguage"] as String? ?: sourceLanguage, targetLanguage = m["targetLanguage"] as String? ?: targetLanguage,
      currentVoice = m["currentVoice"] as String? ?: currentVoice, speechRate = m["speechRate"] as String? ?: speechRate,
      speechPitch = m["speechPitch"] as String? ?: speechPitch, speechVolume = m["speechVolume"] as String? ?: speechVolume,
      enableContinuousRecognition = m["enableContinuousRecognition"] as Boolean? ?: enableContinuousRecognition,
      enableAutoLanguageDetection = m["enableAutoLanguageDetection"] as Boolean? ?: enableAutoLanguageDetection,
      maxRetryAttempts = m["maxRetryAttempts"] as Int? ?: maxRetryAttempts,
      translationTimeout = (m["translationTimeout"] as Number?)?.toLong() ?: translationTimeout,
      enableAudioPlayback = m["enableAudioPlayback"] as Boolean? ?: enableAudioPlayback)
  }

  /** Replies when a suspending call ends. */
  private fun later(result: Result, block: suspend () -> Any?) {
    // The block runs on the main dispatcher. Its value is the reply; a thrown exception becomes
    // "ERROR" with its message, or its toString when the message is null.
    scope.launch {
      try { result.success(block()) } catch (e: Exception) { result.error("ERROR", e.message ?: e.toString(), null) }
    }
  }

  /** A callback forwarding the audio as events, when the call asks for one. */
  private fun audioDataCallback(call: MethodCall) = if (call.argument<Boolean>("audioDataCallback") != true) null
    else object : SimpleAudioReceiver.AudioDataCallback {
      override fun onAudio(data: ByteArray) = send("asr", "audioData", mapOf("data" to data))
    }

  /**
   * A missing audioSourceType means MICROPHONE. An unknown name makes valueOf throw
   * IllegalArgumentException, which reaches Dart as an "ERROR" reply.
   */
  private fun sourceType(call: MethodCall) =
    AzureAsrHelper.AudioSourceType.valueOf(call.argument<String>("audioSourceType") ?: "MICROPHONE")

  /**
   * Every argument read with !! is required: a missing one throws NullPointerException and the
   * caller gets an "ERROR" reply. Optional arguments take the defaults written in each branch,
   * e.g. asr.initialize without supportedLanguages uses zh-CN and en-US, tts.initialize without
   * language uses zh-CN, and stopRecord without isSave saves.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    try {
      // The when's value is the reply. Branches that end in true reply true once the helper
      // returns; the rest reply with the helper's own value. asr.saveAudioDataTo replies false
      // when there is no audioStream. Branches that return later(...) or notImplemented() leave
      // before success runs.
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
        "translation.initialize" -> return later(result) {
          // Without serviceConfig, null is passed on. With it, serviceConfigOf fills absent fields
          // from ServiceConfiguration's defaults.
          translation.initialize(azureConfigOf(call.argument("azureConfig")!!), translationConfigOf(call.argument("translationConfig")!!),
            call.argument<Map<String, Any?>>("serviceConfig")?.let(::serviceConfigOf), translationCallback)
        }
        "translation.startContinuousTranslation" -> translation.startContinuousTranslation()
        "translation.pushAudioData" -> { translation.pushAudioData(call.argument<ByteArray>("audioData")!!); true }
        "translation.stopContinuousTranslation" -> { translation.stopContinuousTranslation(); true }
        "translation.switchLanguages" -> { translation.switchLanguages(); true }
        "translation.changeRecognitionLanguage" -> {
          // restartRecognition defaults to true when absent.
          translation.changeRecognitionLanguage(call.argument<String>("newLanguage")!!, call.argument<Boolean>("restartRecognition") ?: true); true
        }
        "translation.setupMultiLanguageRecognition" -> {
          // enableAutoDetection defaults to true; languages is required.
          translation.setupMultiLanguageRecognition(call.argument<List<String>>("languages")!!, call.argument<Boolean>("enableAutoDetection") ?: true); true
        }
        "translation.updateConfiguration" -> { translation.updateConfiguration(serviceConfigOf(call.argument("newConfig")!!)); true }
        "translation.setAudioPlaybackEnabled" -> { translation.setAudioPlaybackEnabled(call.argument<Boolean>("enabled")!!); true }
        "translation.isAudioPlaybackEnabled" -> translation.isAudioPlaybackEnabled()
        "translation.setAudioOutputDevice" -> { translation.setAudioOutputDevice(AudioOutputDevice.valueOf(call.argument<String>("device")!!)); true }
        "translation.pause" -> { translation.pause(); true }
        "translation.resume" -> { translation.resume(); true }
        "translation.getServiceStatus" -> translation.getServiceStatus()
        "translation.checkServiceHealth" -> translation.checkServiceHealth()
        "translation.synthesizeTextToAudio" -> return later(result) { translation.synthesizeTextToAudio(call.argument<String>("text")!!) }
        "translation.getSupportedLanguages" -> translation.getSupportedLanguages()
        "translation.dispose" -> { translation.dispose(); true }
        else -> return result.notImplemented()
      })
    } catch (e: Exception) {
      // This catches only what throws before the reply: argument reads, enum lookups and helper
      // calls. Failures inside later's coroutine happen after this method returns, and later
      // reports them itself.
      result.error("ERROR", e.message ?: e.toString(), null)
    }
  }
}
