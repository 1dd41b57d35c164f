/*
 * Turns caller-supplied PCM audio into spoken translations on Android. AudioProcessor queues
 * pushed chunks and a worker thread writes them into an Azure push stream that feeds a
 * SpeechRecognizer. Each final recognized sentence is translated through a
 * TranslationServiceInterface and then spoken by a SpeechSynthesizer as SSML. initialize must run
 * first: it builds speechConfig, the translator, the audio processor, the recognizer and the
 * synthesizer in that order, because the recognizer needs the audio config and both speech objects
 * need speechConfig. SDK event threads, coroutines and public calls share four AtomicBoolean flags
 * in ServiceState, which gate starting, translating and synthesizing, and results reach the app
 * through ServiceEventCallback.
 */
package com.peltelin.azure_speech

import android.content.Context
import android.media.AudioManager
import android.util.Log

import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream
import com.peltelin.azure_speech.tools.RecordFile

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * 完整的语音翻译+合成服务类
 * 整合语音识别、翻译、语音合成等所有功能
 */
class IntegratedSpeechTranslationService(
    private val context: Context
) : CoroutineScope {

    companion object {
        private const val TAG = "IntegratedSpeechService"
        /**
         * Milliseconds kept as strings because SpeechConfig.setProperty takes string values;
         * setRecognitionParameters can later write new values for all three.
         */
        private const val END_SILENCE_TIMEOUT = "2000"
        private const val SEGMENTATION_SILENCE_TIMEOUT = "2000"
        private const val INITIAL_SILENCE_TIMEOUT = "3000"
        /**
         * These three describe the push stream's PCM format, so bytes given to pushAudioData are
         * read as 16 kHz, 16-bit, mono samples: 16000 × 2 bytes × 1 channel = 32000 bytes per
         * second of audio.
         */
        private const val SAMPLE_RATE = 16000
        private const val CHANNELS = 1
        private const val BITS_PER_SAMPLE = 16
        private const val BUFFER_SIZE = 4096
    }

    /**
     * Created near the end of initialize and nulled by dispose; while it is set, the audio worker
     * thread passes the chunks it forwards to the recognizer to saveAudioDataToWav.
     */
    var recordfile1: RecordFile? = null
    // 协程上下文
    private var job = SupervisorJob()
    /**
     * The getter reads job each time, so launches made after resetCoroutineScope attach to the new
     * SupervisorJob. A SupervisorJob keeps one failed launch from cancelling its siblings.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * 重置协程作用域，用于重新初始化服务
     */
    private fun resetCoroutineScope() {
        // Cancelling stops translation coroutines still in flight. The fresh job is needed because
        // launching in a scope whose job is cancelled would produce coroutines that start already
        // cancelled.
        job.cancel()
        job = SupervisorJob()
        Log.d(TAG, "协程作用域已重置")
    }

    // 配置相关
    data class ServiceConfiguration(
        var sourceLanguage: String = "zh-CN",
        var targetLanguage: String = "en-US",
        var currentVoice: String = "en-US-AriaNeural",
        var speechRate: String = "0%",
        var speechPitch: String = "0%",
        var speechVolume: String = "100%",
        var enableContinuousRecognition: Boolean = true,
        var enableAutoLanguageDetection: Boolean = false,
        var maxRetryAttempts: Int = 3,
        var translationTimeout: Long = 10000L,
        var enableAudioPlayback: Boolean = false
    )

    // 状态管理
    private val serviceState = ServiceState()
    /**
     * Shared by the recognizer and the synthesizer, which are both built from it; methods that
     * change recognition or voice settings write here and then rebuild the affected object.
     */
    internal var speechConfig: SpeechConfig? = null
    private var recognizer: SpeechRecognizer? = null
    private var synthesizer: SpeechSynthesizer? = null
    /**
     * Non-null from initialize until dispose; pushAudioData silently does nothing while it is
     * null.
     */
    private var audioProcessor: AudioProcessor? = null
    /**
     * Wraps the audio processor's push stream and is the recognizer's input; dispose closes it
     * after the processor has stopped writing into that stream.
     */
    private var audioConfig: AudioConfig? = null
    /** The synthesizer's speaker output, closed with the synthesizer it was made for. */
    private var speakerConfig: AudioConfig? = null
    
    // 配置和服务
    private var serviceConfig = ServiceConfiguration()
    /**
     * Set by initialize. SDK listeners call it on whatever thread raises the event; only
     * onServiceInitialized and the catch branch of initialize switch to Dispatchers.Main first.
     */
    private var eventCallback: ServiceEventCallback? = null
    /**
     * When this is null, the safe call in processTranslationAndSynthesis yields a null result,
     * which is reported as an empty result.
     */
    private var translationService: TranslationServiceInterface? = null

    var filePath: String? = null
    /**
     * 初始化所有服务
     */
    suspend fun initialize(
        azureConfig: AzureConfiguration,
        translationConfig: TranslationConfiguration,
        serviceConfig: ServiceConfiguration? = null,
        callback: ServiceEventCallback
    ): Boolean {
        // The whole setup runs on Dispatchers.IO; each return@withContext value becomes the
        // function's Boolean result.
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "开始初始化服务")
                // Re-initialization disposes first. That resets the coroutine job, closes every
                // SDK object and clears the voice cache, so the steps below start from nothing.
                if (serviceState.isInitialized.get()) {
                    Log.d(TAG, "检测到服务已初始化，先进行清理")
                    dispose()
                }
                this@IntegratedSpeechTranslationService.eventCallback = callback
                // A null argument keeps the current configuration: the defaults on a first call,
                // or whatever an earlier initialize, updateConfiguration or setter left.
                serviceConfig?.let { this@IntegratedSpeechTranslationService.serviceConfig = it }
                Log.d(TAG, "开始初始化整合服务," +
                        "azureConfig:$azureConfig," +
                        "translationConfig:$translationConfig")

                // 1. 初始化Azure Speech Services
                if (!initializeAzureServices(azureConfig)) {
                    // These two early failures call the callback on the IO thread, unlike the
                    // catch branch below. isInitialized stays false, so startContinuousTranslation
                    // keeps refusing.
                    callback.onError("Initialization", "Azure服务初始化失败")
                    return@withContext false
                }

                // 2. 初始化翻译服务
                if (!initializeTranslationService(translationConfig)) {
                    callback.onError("Initialization", "翻译服务初始化失败")
                    return@withContext false
                }

                // 3. 初始化音频处理器
                initializeAudioProcessor()

                // 4. 设置语音识别器
                setupSpeechRecognizer()

                // 5. 设置语音合成器
                setupSpeechSynthesizer()

                // Set before the callback runs, so a start requested from onServiceInitialized
                // passes the isInitialized check.
                serviceState.isInitialized.set(true)
                Log.d(TAG, "整合服务初始化成功")

                // enableRecord and stopContinuousTranslation dereference recordfile1 with !!, so
                // they need an initialize. It is set before onServiceInitialized, whose callback may
                // call them. Before that, stop catches the exception and reports it through onError.
                recordfile1 = RecordFile()

                // Main dispatcher so the app can touch UI directly in onServiceInitialized.
                withContext(Dispatchers.Main) {
                    callback.onServiceInitialized()
                }

                return@withContext true

            } catch (e: Exception) {
                // Exceptions from the audio processor, recognizer or synthesizer setup end up
                // here. Objects built before the failure stay in their fields until dispose runs.
                Log.e(TAG, "初始化失败", e)
                withContext(Dispatchers.Main) {
                    callback.onError("Initialization", e.message ?: "初始化失败")
                }
                return@withContext false
            }
        }
    }

    /**
     * 初始化Azure服务
     */
    private suspend fun initializeAzureServices(config: AzureConfiguration): Boolean {
        return try {
            Log.d(TAG, "开始初始化Azure服务,${ config.region}")
            // Every setting goes onto the config before initialize builds a recognizer or
            // synthesizer from it.
            speechConfig = speechConfigOf(config.subscriptionKey, config.region).apply {
                speechRecognitionLanguage = serviceConfig.sourceLanguage
                // Besides choosing the voice, this call also overwrites
                // serviceConfig.currentVoice.
                speechSynthesisVoiceName = getVoiceForLanguage(serviceConfig.targetLanguage)
                // 设置音频输出格式：16kHz/16bit 单声道 PCM
                setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Riff16Khz16BitMonoPcm)
                // 设置结束静音超时 - 控制句子结束的判断
                setProperty("SpeechServiceConnection_EndSilenceTimeoutMs", END_SILENCE_TIMEOUT)
                // 设置分段静音超时 - 控制音频分段的静音检测
                setProperty("Speech_SegmentationSilenceTimeoutMs", SEGMENTATION_SILENCE_TIMEOUT)
                // 设置初始静音超时 - 控制开始识别前的等待时间
                setProperty("SpeechServiceConnection_InitialSilenceTimeoutMs", INITIAL_SILENCE_TIMEOUT)
                // 设置识别模式为INTERACTIVE（实时交互模式）
                setProperty("SpeechServiceConnection_RecoMode", "INTERACTIVE")
                // 请求详细结果以获取置信度信息
                setProperty("SpeechServiceResponse_RequestDetailedResultTrueFalse", "true")

                // Only the identification mode is set here; a candidate language list is added
                // later by setupMultiLanguageRecognition.
                if (serviceConfig.enableAutoLanguageDetection) {
                    setProperty("SpeechServiceConnection_LanguageIdMode", "Continuous")
                }
            }

            Log.d(TAG, "Azure语音服务配置完成")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Azure服务初始化失败", e)
            // A false return makes initialize report the failure and stop before the translator is
            // created.
            false
        }
    }

    /**
     * 初始化翻译服务
     */
    private suspend fun initializeTranslationService(config: TranslationConfiguration): Boolean {
        return try {
            // 这里使用火山翻译服务实现
            val volcanoService = VolcanoTranslationServiceImpl()
            // The Boolean that initialize returns is not checked here; this step fails only when
            // it throws.
            volcanoService.initialize(config.toConfigMap())
            translationService = volcanoService
            Log.d(TAG, "翻译服务初始化完成")
            true
        } catch (e: Exception) {
            Log.e(TAG, "翻译服务初始化失败", e)
            false
        }
    }

    /**
     * 初始化音频处理器
     */
    private fun initializeAudioProcessor() {
        // initialize creates the push stream and starts the worker thread, so getAudioStream
        // returns non-null right after this.
        audioProcessor = AudioProcessor().apply {
            initialize()
        }
        // The recognizer reads from this same stream, which is how bytes given to pushAudioData
        // reach speech recognition.
        audioConfig = AudioConfig.fromStreamInput(audioProcessor!!.getAudioStream())
        Log.d(TAG, "音频处理器初始化完成")
    }

    /**
     * 设置语音识别器
     */
    private fun setupSpeechRecognizer() {
        // Also used to rebuild on configuration changes: the old recognizer is closed, and the new
        // one reads the same audioConfig and speechConfig.
        recognizer?.close()
        recognizer = SpeechRecognizer(speechConfig, audioConfig)
        
        // Partial hypotheses; empty text is skipped. The language passed on is the configured
        // source language even when automatic detection is on, and confidence is the fixed value
        // from extractConfidence.
        recognizer?.recognizing?.addEventListener { _, e ->
            
            if (e.result.text.isNotEmpty()) {
                val confidence = extractConfidence(e.result)
                Log.d(TAG, "识别中事件: ${e.result.text}"+",serviceConfig.sourceLanguage:"+ serviceConfig.sourceLanguage)
                eventCallback?.onRecognizing(e.result.text, serviceConfig.sourceLanguage, confidence)

            }
        }

        // Final results. Only RecognizedSpeech with non-empty text is reported and sent on to
        // translation.
        recognizer?.recognized?.addEventListener { _, e ->
            when (e.result.reason) {
                ResultReason.RecognizedSpeech-> {
                    if (e.result.text.isNotEmpty()) {
                        val confidence = extractConfidence(e.result)
                        eventCallback?.onRecognized(e.result.text, serviceConfig.sourceLanguage, confidence)
                        Log.d(TAG, "识别完成事件: ${e.result.text}"+",serviceConfig.sourceLanguage:"+ serviceConfig.sourceLanguage)
                        // 自动处理翻译
                        // Off the main thread: the synthesis blocks its thread until the audio is done.
                        launch(Dispatchers.IO) {
                            // Runs in this class's scope, so resetCoroutineScope in dispose
                            // cancels a translation that is still pending. A sentence that arrives
                            // while another is translating is dropped by the isTranslating check.
                            processTranslationAndSynthesis(e.result.text)
                        }
                    }
                }
                // Silence or audio that could not be matched is only logged; no callback fires.
                ResultReason.NoMatch -> {
                    Log.d(TAG, "未识别到语音")
                }
                else -> {
                    // Other reasons, such as a cancellation, are only logged here; the canceled
                    // listener below handles reporting.
                    Log.w(TAG, "识别结果: ${e.result.reason}")
                }
            }
        }


        recognizer?.sessionStarted?.addEventListener { _, _ ->
            Log.d(TAG, "会话开始事件")
            // Also set by startContinuousTranslation before the session actually begins, so both
            // places agree once the session is up.
            serviceState.isRecognizing.set(true)
            eventCallback?.onRecognitionStarted()
            eventCallback?.onStateChanged("Recognition", true)
        }

        recognizer?.sessionStopped?.addEventListener { _, _ ->
            Log.d(TAG, "会话停止事件")
            // Cleared again here, after stopContinuousTranslation and pause have already cleared
            // it themselves.
            serviceState.isRecognizing.set(false)
            eventCallback?.onRecognitionStopped()
            eventCallback?.onStateChanged("Recognition", false)
        }

        recognizer?.canceled?.addEventListener { _, e ->
            Log.d(TAG, "取消事件")
            serviceState.isRecognizing.set(false)
            // Falls back to a fixed message when the SDK gives no error details.
            val error = e.errorDetails ?: "未知错误"
            eventCallback?.onError("Recognition", "识别被取消: $error")
            eventCallback?.onStateChanged("Recognition", false)
        }
        // A recognition that was running goes on with the new recognizer.
        if (serviceState.isRecognizing.get()) recognizer?.startContinuousRecognitionAsync()
        
        Log.d(TAG, "语音识别器设置完成")
    }

    /**
     * 设置语音合成器
     */
    private fun setupSpeechSynthesizer() {
        // 根据播放配置创建音频配置
        val audioConfig = if (serviceConfig.enableAudioPlayback) {
            // 启用扬声器播放
            AudioConfig.fromDefaultSpeakerOutput()
        } else {
            // 只生成音频数据，不播放
            null
        }

        // The old synthesizer is closed before its speaker output. The new output is then kept in
        // speakerConfig so the next rebuild or dispose closes it. With a null output the audio
        // comes back only in the result's audioData.
        synthesizer?.close()
        speakerConfig?.close()
        speakerConfig = audioConfig
        synthesizer = SpeechSynthesizer(speechConfig, audioConfig)

        synthesizer?.SynthesisStarted?.addEventListener { _, _ ->
            Log.d(TAG, "合成开始事件")
            // synthesizeText has already set this flag; the finally block in synthesizeText is
            // what clears it after a completed synthesis.
            serviceState.isSynthesizing.set(true)
            eventCallback?.onStateChanged("Synthesis", true)
        }

        synthesizer?.Synthesizing?.addEventListener { _, _ ->
            Log.d(TAG, "合成进行中事件")
            // Each Synthesizing event reports a fixed 0.5 with empty text, not real progress.
            eventCallback?.onSynthesisProgress("", 0.5f)
        }

        synthesizer?.SynthesisCompleted?.addEventListener { _, _ ->
            Log.d(TAG, "合成完成事件")
            // isSynthesizing is not cleared here; synthesizeText clears it in its finally block
            // once SpeakSsmlAsync returns.
            eventCallback?.onStateChanged("Synthesis", false)
        }

        synthesizer?.SynthesisCanceled?.addEventListener { _, e ->
            Log.d(TAG, "合成取消事件")
            serviceState.isSynthesizing.set(false)
            // A cancelled synthesis also returns a non-completed result to synthesizeText, so the
            // app receives both this onError and an onSynthesisFailed.
            val error =  e.result.reason.toString()
            eventCallback?.onError("Synthesis", "语音合成取消: $error")
            eventCallback?.onStateChanged("Synthesis", false)
        }
        
        Log.d(TAG, "语音合成器设置完成，播放模式: ${serviceConfig.enableAudioPlayback}")
    }

    /**
     * 开始连续语音翻译
     */
    fun startContinuousTranslation(): Boolean {
        Log.d(TAG, "尝试启动连续翻译，当前状态：初始化=${serviceState.isInitialized.get()}, 识别中=${serviceState.isRecognizing.get()}")
        
        // Before initialize, or after dispose, this reports through the callback and returns
        // false.
        if (!serviceState.isInitialized.get()) {
            eventCallback?.onError("Service", "服务未初始化")
            return false
        }

        if (serviceState.isRecognizing.get()) {
            Log.w(TAG, "语音识别已在进行中")
            // Already running counts as success; no second session is started.
            return true
        }

        return try {
            // 启动音频处理
            audioProcessor?.startRecording()

            // 启动语音识别
            if (serviceConfig.enableContinuousRecognition) {
                Log.d(TAG, "启动连续识别")
                // The returned future is not waited for, so the flag is set right away and
                // sessionStarted sets it again later. With enableContinuousRecognition false
                // nothing starts, yet the method still returns true.
                recognizer?.startContinuousRecognitionAsync()
                serviceState.isRecognizing.set(true)
            }

            Log.d(TAG, "连续语音翻译启动成功")
            true
        } catch (e: Exception) {
            Log.e(TAG, "启动连续翻译失败", e)
            eventCallback?.onError("Service", "启动失败: ${e.message}")
            false
        }
    }

    // 录音
    @Throws(IOException::class)
    fun enableRecord(filePath:String){
        Log.i(TAG,"开启录音:")
        // closeFile runs before creatingFiles, so any recording in progress is closed before the
        // new path is used.
        this.recordfile1!!.closeFile(true)
        this.recordfile1!!.creatingFiles(filePath)
    }

    /**
     * 停止连续语音翻译
     */
    fun stopContinuousTranslation() {
        try {
            // get() blocks the calling thread until the SDK has finished stopping.
            recognizer?.stopContinuousRecognitionAsync()?.get()
            // Cleared here, since sessionStopped may come after the stop completes and a start
            // that follows would return early.
            serviceState.isRecognizing.set(false)
            // stopRecording only logs; the worker thread keeps forwarding pushed audio into the
            // stream.
            audioProcessor?.stopRecording()
            recordfile1!!.closeFile(true)
            // Polls up to 50 times at 100 ms, so the caller blocks for up to about 5 seconds while
            // a translation or synthesis finishes; Thread.sleep blocks the thread rather than
            // suspending.
            var count = 0
            while ((serviceState.isTranslating.get()||serviceState.isSynthesizing.get()) && count < 50) {
                Thread.sleep(100L)
                count++
            }
            // Only the flags are forced clear; the running work is not cancelled and may still
            // finish and fire callbacks.
            if (count >= 50) {
                Log.w(TAG, "停止翻译超时，强制设置状态")
                serviceState.isTranslating.set(false)
                serviceState.isSynthesizing.set(false)
            }
            Log.d(TAG, "停止连续语音翻译")
        } catch (e: Exception) {
            Log.e(TAG, "停止翻译失败", e)
            // Busy flags are cleared here as well, so a later sentence is not skipped because of a
            // flag left set by a failed stop.
            serviceState.isTranslating.set(false)
            serviceState.isSynthesizing.set(false)
            eventCallback?.onError("Service", "停止失败: ${e.message}")
        }
    }

    /**
     * 处理翻译和合成
     */
    internal suspend fun processTranslationAndSynthesis(text: String) {
        Log.d(TAG, "  翻译状态:"+	serviceState.isTranslating.get())
        // A sentence recognized while the previous one is still translating is dropped, not
        // queued. Speaking the previous result does not block it, because isTranslating is cleared
        // before synthesizeText runs.
        if (serviceState.isTranslating.get()) {
            Log.w(TAG, "翻译正在进行中，跳过当前请求")
            return
        }

        serviceState.isTranslating.set(true)
        eventCallback?.onTranslationStarted(text)
        eventCallback?.onStateChanged("Translation", true)

        Log.d(TAG, "翻译开始"+text)
        try {
            // Throws TimeoutCancellationException after translationTimeout milliseconds (10000 by
            // default); with a null translationService the block yields null.
            val result = withTimeout(serviceConfig.translationTimeout) {
                translationService?.translateText(
                    text,
                    serviceConfig.sourceLanguage,
                    serviceConfig.targetLanguage
                )
            }
            // Cleared before speech starts, so the next sentence can translate while this one is
            // spoken. If that earlier synthesis is still running, synthesizeText returns null and
            // the new translation is not spoken.
            serviceState.isTranslating.set(false)
            eventCallback?.onStateChanged("Translation", false)

            // Both conditions are needed: success true with empty text counts as a failure. The
            // smart cast lets translatedText pass as a non-null String.
            if (result?.success == true && !result.translatedText.isNullOrEmpty()) {
                Log.d(TAG, "翻译成功"+result.translatedText)
                eventCallback?.onTranslated(
                    text,
                    result.translatedText,
                    serviceConfig.targetLanguage
                )

                // 合成语音
                synthesizeText(result.translatedText)
            } else {
                // With no error text, or a null result, a fixed message is reported. For example,
                // success=true with empty text and no error lands here.
                result?.error?.let { error ->
                    eventCallback?.onTranslationFailed(text, error)
                } ?: eventCallback?.onTranslationFailed(text, "翻译服务返回空结果")
            }
        } catch (timeoutException: TimeoutCancellationException) {
            // Caught before the general branch. A CancellationException caused by dispose
            // cancelling the scope is an Exception too, so it is reported through the next branch.
            serviceState.isTranslating.set(false)
            eventCallback?.onStateChanged("Translation", false)
            eventCallback?.onTranslationFailed(text, "翻译超时")
        } catch (exception: Exception) {
            serviceState.isTranslating.set(false)
            eventCallback?.onStateChanged("Translation", false)
            eventCallback?.onTranslationFailed(text, "翻译异常: ${exception.message}")
        }
    }

    /**
     * 合成文本
     */
    private suspend fun synthesizeText(text: String): ByteArray? {
        // Returns null at once when a synthesis is already running; no failure callback is made in
        // that case.
        if (serviceState.isSynthesizing.get()) {
            Log.w(TAG, "语音合成正在进行中")
            return null
        }
        
        return try {
            Log.d(TAG, "开始语音合成: $text")
            // Set before the SDK starts, so the SynthesisStarted listener and this method agree on
            // the flag.
            serviceState.isSynthesizing.set(true)
            eventCallback?.onSynthesisStarted(text)

            val ssml = generateOptimizedSsml(text)
            // After dispose, synthesizer is null, so the result is null and the failure branch
            // below reports a null reason.
            val synthesisResult = synthesizer?.SpeakSsmlAsync(ssml)?.get()
            
            // The return inside try supplies the function's result; finally still runs afterwards
            // and clears the flag.
            return if (synthesisResult?.reason == ResultReason.SynthesizingAudioCompleted) {
                Log.d(TAG, "语音合成成功，${if (serviceConfig.enableAudioPlayback) "音频已播放" else "音频已合成但未播放"}")
                // Audio is passed to the app only when non-empty, but onSynthesisCompleted fires
                // either way.
                val audioData = synthesisResult.audioData
                if (audioData != null && audioData.isNotEmpty()) {
                    eventCallback?.onSynthesisAudioGenerated(text, audioData)
                    Log.d(TAG, "音频数据大小: ${audioData.size} 字节")
                }
                eventCallback?.onSynthesisCompleted(text)
                audioData
            } else {
                Log.e(TAG, "语音合成失败: ${synthesisResult?.reason}")
                eventCallback?.onSynthesisFailed(text, "合成失败: ${synthesisResult?.reason}")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "语音合成失败", e)
            eventCallback?.onSynthesisFailed(text, "合成失败: ${e.message}")
            null
        } finally {
            // Runs on every path past the busy check, including exceptions, so a failed synthesis
            // never leaves the flag set.
            serviceState.isSynthesizing.set(false)
        }
    }

    /**
     * 合成文本转换为音频数据
     * @param text
     * @return ByteArray
     */
    suspend fun synthesizeTextToAudio(text: String): ByteArray? {
        return withContext(Dispatchers.IO) {
            // Empty or whitespace-only text returns null without touching the synthesizer.
            if (text.isBlank()) {
                Log.w(TAG, "文本为空，无法合成")
                return@withContext null
            }
            try {
                Log.d(TAG, "开始合成文本: $text")
                // Shares synthesizeText's busy flag with the recognition pipeline, so this returns
                // null while a translated sentence is being spoken.
                return@withContext synthesizeText(text)
            } catch (e: Exception) {
                Log.e(TAG, "合成文本失败", e)
                throw e
            }
        }
    }

    /**
     * 生成优化的SSML
     */
    internal fun generateOptimizedSsml(text: String): String {
        // Cleaning runs before escaping, so removed URLs and symbols never reach the escaper, and
        // the characters left are all escaped once.
        val cleanedText = cleanTextForSynthesis(text)
        val escapedText = escapeXmlText(cleanedText)

        // Voice, language, rate, pitch and volume go into attributes unescaped, straight from
        // serviceConfig; with the defaults the prosody tag reads rate "0%", pitch "0%" and volume
        // "100%". trimIndent strips the shared leading indentation.
        return """
        <speak version="1.0" xmlns="http://www.w3.org/2001/10/synthesis" xml:lang="${serviceConfig.targetLanguage}">
          <voice name="${serviceConfig.currentVoice}">
            <prosody rate="${serviceConfig.speechRate}" pitch="${serviceConfig.speechPitch}" volume="${serviceConfig.speechVolume}">
              $escapedText
            </prosody>
          </voice>
        </speak>
        """.trimIndent()
    }

    /**
     * 清理文本用于合成
     */
    private fun cleanTextForSynthesis(text: String): String {
        // Whitespace is collapsed after the removals, so the gaps they leave shrink to one space
        // and trim drops any at the ends. For example "a  ©  b" loses the © symbol and becomes "a
        // b". The URL pattern ends at the first whitespace character.
        return text
            // 移除URL
            .replace(Regex("https?://[^\\s]+"), "")
            // 移除表情符号
            .replace(Regex("[\\p{So}\\p{Sk}]"), "")
            // 规范化空白字符
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * XML文本转义
     */
    private fun escapeXmlText(text: String): String {
        // "&" is replaced first so the ampersands of later entities are not escaped twice. For
        // example, "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

    /**
     * 获取语言对应的语音名称
     */
    private fun getVoiceForLanguage(language: String): String {
        // 简化实现，返回预配置的语音
        return voiceCache.getOrPut(language) {
            // getOrPut caches the first result per language code. Codes without a branch,
            // including several listed by getSupportedLanguages such as "pt-PT", get the en-US
            // default, which is then cached under that code.
            when (language) {
                "zh-CN" -> "zh-CN-XiaoxiaoNeural"
                "zh-TW" -> "zh-TW-HsiaoChenNeural"
                "zh-HK" -> "zh-HK-HiuMaanNeural"
                "ja-JP" -> "ja-JP-NanamiNeural"
                "ko-KR" -> "ko-KR-SunHiNeural"
                "hi-IN" -> "hi-IN-SwaraNeural"
                "ta-IN" -> "ta-IN-PallaviNeural"
                "te-IN" -> "te-IN-ShrutiNeural"
                "bn-IN" -> "bn-IN-TanishaaNeural"
                "th-TH" -> "th-TH-PremwadeeNeural"
                "vi-VN" -> "vi-VN-HoaiMyNeural"
                "ms-MY" -> "ms-MY-YasminNeural"
                "id-ID" -> "id-ID-GadisNeural"
                "en-US" -> "en-US-AriaNeural"
                "fr-FR" -> "fr-FR-DeniseNeural"
                "de-DE" -> "de-DE-KatjaNeural"
                "es-ES" -> "es-ES-ElviraNeural"
                "it-IT" -> "it-IT-ElsaNeural"
                "nl-NL" -> "nl-NL-ColetteNeural"
                "pl-PL" -> "pl-PL-AgnieszkaNeural"
                "ru-RU" -> "ru-RU-SvetlanaNeural"
                "tr-TR" -> "tr-TR-EmelNeural"
                "ar-EG" -> "ar-EG-SalmaNeural"
                "fa-IR" -> "fa-IR-DilaraNeural"
                "ur-IN" -> "ur-IN-GulNeural"
                "cs-CZ" -> "cs-CZ-VlastaNeural"
                "da-DK" -> "da-DK-ChristelNeural"
                "fi-FI" -> "fi-FI-NooraNeural"
                "nb-NO" -> "nb-NO-IselinNeural"
                "sv-SE" -> "sv-SE-SofieNeural"
                "uk-UA" -> "uk-UA-PolinaNeural"
                "hu-HU" -> "hu-HU-NoemiNeural"
                "ro-RO" -> "ro-RO-AlinaNeural"
                "hr-HR" -> "hr-HR-GabrijelaNeural"
                "sw-KE" -> "sw-KE-ZuriNeural"
                "pt-BR" -> "pt-BR-FranciscaNeural"
                "el-GR" -> "el-GR-AthinaNeural"
                "ca-ES" -> "ca-ES-JoanaNeural"
                "mr-IN" -> "mr-IN-AarohiNeural"
                else -> {
                    // 默认使用英文语音
                    "en-US-AriaNeural"
                }
            }
        }.also {
            // 确保更新serviceConfig中的currentVoice
            serviceConfig.currentVoice = it
        }
    }

    /**
     * Cleared in dispose, so the next initialize fills it again.
     */
    private val voiceCache = ConcurrentHashMap<String, String>()

    /**
     * 提取识别置信度
     */
    private fun extractConfidence(result: SpeechRecognitionResult): Float {
        // 这里需要根据实际的Azure SDK实现来提取置信度
        // 当前返回默认值，实际实现需要解析SpeechRecognitionResult的相关属性
        return 0.8f // 默认置信度
    }

    /**
     * 更新服务配置
     */
    fun updateConfiguration(newConfig: ServiceConfiguration) {
        // Compared before serviceConfig is replaced. A change to currentVoice or continuous
        // recognition alone rebuilds neither the recognizer nor the synthesizer.
        val needsRecognizerUpdate = newConfig.sourceLanguage != serviceConfig.sourceLanguage ||
                                   newConfig.enableAutoLanguageDetection != serviceConfig.enableAutoLanguageDetection
        // Rate, pitch and volume are read from serviceConfig each time SSML is built, so they take
        // effect on the next sentence as well as triggering this rebuild.
        val needsSynthesizerUpdate = newConfig.targetLanguage != serviceConfig.targetLanguage ||
                                    newConfig.speechRate != serviceConfig.speechRate ||
                                    newConfig.speechPitch != serviceConfig.speechPitch ||
                                    newConfig.speechVolume != serviceConfig.speechVolume ||
                                    newConfig.enableAudioPlayback != serviceConfig.enableAudioPlayback
        
        // newConfig is kept by reference and its fields are var, so a caller who later changes
        // that object changes the live settings without any rebuild.
        serviceConfig = newConfig
        
        if (needsRecognizerUpdate) {
            // Turning auto detection on here only rebuilds the recognizer. The LanguageIdMode
            // property is set only in initializeAzureServices and setupMultiLanguageRecognition.
            speechConfig?.speechRecognitionLanguage = serviceConfig.sourceLanguage
            // If recognition was running, setupSpeechRecognizer starts it again on the new
            // recognizer.
            setupSpeechRecognizer()
        }
        
        if (needsSynthesizerUpdate) {
            // This runs after serviceConfig was replaced, so it overwrites the currentVoice
            // carried in newConfig.
            speechConfig?.speechSynthesisVoiceName = getVoiceForLanguage(serviceConfig.targetLanguage)
            setupSpeechSynthesizer()
        }
        
        Log.d(TAG, "服务配置已更新")
    }

    /**
     * 设置音频输出设备
     */
    fun setAudioOutputDevice(device: com.lanridor.speech.tts.AudioOutputDevice) {
        try {
            // as? gives null instead of throwing if the service has an unexpected type; in that
            // case nothing changes but the success message is still logged.
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (audioManager != null) {
                when (device) {
                    com.lanridor.speech.tts.AudioOutputDevice.SPEAKER -> {
                        // HEADPHONES and DEFAULT below apply identical settings: normal mode with
                        // speakerphone off.
                        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                        audioManager.isSpeakerphoneOn = true
                    }
                    com.lanridor.speech.tts.AudioOutputDevice.HEADPHONES -> {
                        audioManager.mode = AudioManager.MODE_NORMAL
                        audioManager.isSpeakerphoneOn = false
                    }
                    com.lanridor.speech.tts.AudioOutputDevice.DEFAULT -> {
                        audioManager.mode = AudioManager.MODE_NORMAL
                        audioManager.isSpeakerphoneOn = false
                    }
                }
            }
            Log.d(TAG, "音频输出设备设置为: $device")
        } catch (e: Exception) {
            Log.e(TAG, "设置音频输出设备失败", e)
            eventCallback?.onError("Audio", "设置音频输出设备失败: ${e.message}")
        }
    }

    /**
     * 切换源语言和目标语言
     */
    fun switchLanguages() {
        // Goes through updateConfiguration, so both the recognizer and the synthesizer are rebuilt
        // and the voice follows the new target. For example zh-CN→en-US becomes en-US→zh-CN with
        // the zh-CN voice. If source equals target, nothing is rebuilt.
        val newSourceLanguage = serviceConfig.targetLanguage
        val newTargetLanguage = serviceConfig.sourceLanguage
        
        val updatedConfig = serviceConfig.copy(
            sourceLanguage = newSourceLanguage,
            targetLanguage = newTargetLanguage
        )
        
        updateConfiguration(updatedConfig)
        
        Log.d(TAG, "语言对已切换: $newSourceLanguage <-> $newTargetLanguage")
    }

    /**
     * 设置音频播放开关
     * @param enabled 是否启用扬声器播放合成音频
     */
    fun setAudioPlaybackEnabled(enabled: Boolean) {
        // Changes serviceConfig in place rather than through updateConfiguration. Before
        // initialize only the flag is stored, and initialize's setupSpeechSynthesizer picks it up
        // unless a new ServiceConfiguration is passed to initialize.
        serviceConfig.enableAudioPlayback = enabled
        Log.d(TAG, "音频播放设置更新: $enabled")
        
        // 如果服务已初始化，重新配置合成器
        if (serviceState.isInitialized.get()) {
            // The rebuild runs even when the flag did not change.
            setupSpeechSynthesizer()
        }
        
        // 通知状态变化
        eventCallback?.onStateChanged("AudioPlayback", enabled)
    }

    /**
     * 改变识别语言
     * 如果当前正在识别，会暂停后用新语言重新启动识别
     * 
     * @param newLanguage 新的识别语言代码 (如 "zh-CN", "en-US")
     * @param restartRecognition 是否在改变语言后重新启动识别
     */
    fun changeRecognitionLanguage(newLanguage: String, restartRecognition: Boolean = true) {
        try {
            // Captured before stopping, because the stop clears isRecognizing.
            val wasRecognizing = serviceState.isRecognizing.get()
            
            // 如果正在识别，先暂停识别
            if (wasRecognizing && restartRecognition) {
                // Stopping blocks for up to about 5 seconds while pending work ends, and it also
                // closes recordfile1's file.
                stopContinuousTranslation()
            }
            
            // 更新配置
            serviceConfig.sourceLanguage = newLanguage
            // Only recognition changes here; targetLanguage and the voice stay as they were.
            speechConfig?.speechRecognitionLanguage = newLanguage
            
            // 重新设置语音识别器
            setupSpeechRecognizer()
            
            Log.d(TAG, "识别语言已更改为: $newLanguage")
            
            // 通知语言变化
            eventCallback?.onStateChanged("LanguageChanged", true)
            
            // 如果之前在识别且需要重新启动，则重新启动识别
            if (wasRecognizing && restartRecognition) {
                // With restartRecognition false and recognition running, no stop happens, so
                // setupSpeechRecognizer above sees isRecognizing set and keeps recognition going
                // on the new recognizer.
                startContinuousTranslation()
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "更改识别语言失败", e)
            eventCallback?.onError("LanguageChange", "更改识别语言失败: ${e.message}")
        }
    }

    /**
     * 设置多语言识别支持
     * 设置用于自动语言检测的语言列表
     * 
     * @param languages 支持的语言代码列表
     * @param enableAutoDetection 是否启用自动语言检测
     */
    fun setupMultiLanguageRecognition(languages: List<String>, enableAutoDetection: Boolean = true) {
        try {
            // With detection off or an empty list, only this flag changes and the recognizer is
            // rebuilt; a LanguageIdMode set earlier is not removed from speechConfig.
            serviceConfig.enableAutoLanguageDetection = enableAutoDetection
            
            if (enableAutoDetection && languages.isNotEmpty()) {
                // 设置自动语言检测
                speechConfig?.setProperty("SpeechServiceConnection_LanguageIdMode", "Continuous")
                
                // 设置支持的语言候选列表
                val languagesString = languages.joinToString(",")
                // Codes are joined with commas, so ["zh-CN", "en-US"] becomes "zh-CN,en-US".
                speechConfig?.setProperty("SpeechServiceConnection_ContinuousLanguageIdPriority", languagesString)
                
                Log.d(TAG, "多语言识别已设置，支持语言: $languagesString")
            }
            
            // 重新设置识别器以应用新配置
            setupSpeechRecognizer()
            
        } catch (e: Exception) {
            Log.e(TAG, "设置多语言识别失败", e)
            eventCallback?.onError("MultiLanguageSetup", "设置多语言识别失败: ${e.message}")
        }
    }

    /**
     * 获取当前服务支持的语言列表
     */
    fun getSupportedLanguages(): List<String> {
        // Builds a new fixed list on each call. getVoiceForLanguage does not consult it, so many
        // codes listed here are spoken with the default voice.
        return listOf(
            // 东亚 (East Asian Languages)
            "zh-CN", // Chinese (Simplified)
            "zh-TW", // Chinese (Traditional)
            "zh-HK", // Chinese (Traditional)
            "ja-JP", // Japanese
            "ko-KR", // Korean
            
            // 南亚 (South Asian Languages)
            "hi-IN", // Hindi (Devanagari)
            "ta-IN", // Tamil
            "te-IN", // Telugu
            "bn-IN", // Bengali (India)
            "pa-IN", // Punjabi
            "ur-PK", // Urdu
            
            // 东南亚 (Southeast Asian Languages)
            "th-TH", // Thai
            "vi-VN", // Vietnamese
            "ms-MY", // Malay
            "id-ID", // Indonesian
            "fil-PH", // Filipino
            "km-KH", // Khmer
            "my-MM", // Burmese
            "lo-LA", // Lao
            "ne-NP", // Nepali
            
            // 英语 (English)
            "en-US", // English (United States)
            "en-GB", // English (United Kingdom)
            "en-CA", // English (Canada)
            "en-AU", // English (Australia)
            
            // 欧洲语言 (European Languages)
            "fr-FR", // French
            "fr-CA", // French (Canada)
            "de-DE", // German
            "es-ES", // Spanish (Spain)
            "es-MX", // Spanish (Mexico)
            "it-IT", // Italian
            "nl-NL", // Dutch
            "pl-PL", // Polish
            "ru-RU", // Russian
            "tr-TR", // Turkish
            "uk-UA", // Ukrainian
            "cs-CZ", // Czech
            "hu-HU", // Hungarian
            "sv-SE", // Swedish
            "fi-FI", // Finnish
            "da-DK", // Danish
            "no-NO", // Norwegian
            "ro-RO", // Romanian
            "el-GR", // Greek
            "bg-BG", // Bulgarian
            "hr-HR", // Croatian
            "sr-RS", // Serbian
            "sk-SK", // Slovak
            "sl-SI", // Slovenian
            "lt-LT", // Lithuanian
            "lv-LV", // Latvian
            "et-EE", // Estonian
            "is-IS", // Icelandic
            "ga-IE", // Irish
            
            // 中东语言 (Middle Eastern Languages)
            "ar-SA", // Arabic (Saudi Arabia)
            "ar-EG", // Arabic (Egypt)
            "he-IL", // Hebrew
            "fa-IR", // Persian
            "ps-AF", // Pashto
            "ku-TR", // Kurdish
            
            // 非洲语言 (African Languages)
            "sw-KE", // Swahili
            "am-ET", // Amharic
            "yo-NG", // Yoruba
            "zu-ZA", // Zulu
            "xh-ZA", // Xhosa
            "af-ZA", // Afrikaans
            "st-ZA", // Southern Sotho
            "tn-ZA", // Tswana
            "ha-NG", // Hausa
            "ig-NG", // Igbo
            "mg-MG", // Malagasy
            "rw-RW", // Kinyarwanda
            "so-SO", // Somali
            "ti-ER", // Tigrinya
            
            // 美洲语言 (Americas Languages)
            "pt-BR", // Portuguese (Brazil)
            "pt-PT", // Portuguese (Portugal)
            "qu-PE", // Quechua
            "gn-PY", // Guarani
            "ay-BO", // Aymara
            
            // 大洋洲语言 (Oceanian Languages)
            "mi-NZ", // Maori
            "haw-US", // Hawaiian
            "sm-WS", // Samoan
            "to-TO", // Tongan
            "fj-FJ", // Fijian
            
            // 其他重要语言
            "as-IN", // Assamese
            "or-IN", // Odia
            "kn-IN", // Kannada
            "ml-IN", // Malayalam
            "gu-IN", // Gujarati
            "mr-IN", // Marathi
            "sa-IN", // Sanskrit
            "sd-IN", // Sindhi
            "bo-CN", // Tibetan
            "ug-CN", // Uyghur
            "ii-CN", // Yi
            "mn-MN", // Mongolian
            "jv-ID", // Javanese
            "su-ID", // Sundanese
            "ceb-PH", // Cebuano
            "gl-ES", // Galician
            "eu-ES", // Basque
            "ca-ES", // Catalan
            "gd-GB", // Scottish Gaelic
            "cy-GB", // Welsh
            "br-FR", // Breton
            "fy-NL", // Frisian
            "lb-LU", // Luxembourgish
            "mt-MT", // Maltese
            "sq-AL", // Albanian
            "hy-AM", // Armenian
            "ka-GE", // Georgian
            "be-BY", // Belarusian
            "kk-KZ", // Kazakh
            "uz-UZ", // Uzbek
            "ky-KG", // Kyrgyz
            "tg-TJ", // Tajik
            "tk-TM", // Turkmen
            "tt-RU", // Tatar
            "cv-RU" // Chuvash
        )
    }

    /**
     * 设置语音识别参数
     * 
     * @param endSilenceTimeout 结束静音超时时间(毫秒)
     * @param segmentationTimeout 分段静音超时时间(毫秒) 
     * @param initialSilenceTimeout 初始静音超时时间(毫秒)
     */
    fun setRecognitionParameters(
        endSilenceTimeout: Int = 2000,
        segmentationTimeout: Int = 2000,
        initialSilenceTimeout: Int = 3000
    ) {
        try {
            // Does nothing while speechConfig is null (before initialize or after dispose) but
            // still logs the values. This method rebuilds no recognizer.
            speechConfig?.apply {
                // 设置结束静音超时 - 控制句子结束的判断
                setProperty("SpeechServiceConnection_EndSilenceTimeoutMs", endSilenceTimeout.toString())
                
                // 设置分段静音超时 - 控制音频分段的静音检测
                setProperty("Speech_SegmentationSilenceTimeoutMs", segmentationTimeout.toString())
                
                // 设置初始静音超时 - 控制开始识别前的等待时间
                setProperty("SpeechServiceConnection_InitialSilenceTimeoutMs", initialSilenceTimeout.toString())
            }
            
            Log.d(TAG, "识别参数已更新: 结束静音=${endSilenceTimeout}ms, 分段静音=${segmentationTimeout}ms, 初始静音=${initialSilenceTimeout}ms")
            
        } catch (e: Exception) {
            Log.e(TAG, "设置识别参数失败", e)
            eventCallback?.onError("ParameterSetup", "设置识别参数失败: ${e.message}")
        }
    }

    /**
     * 获取音频播放是否启用
     * @return true 如果启用了扬声器播放，false 如果只是生成音频数据
     */
    fun isAudioPlaybackEnabled(): Boolean {
        return serviceConfig.enableAudioPlayback
    }

    /**
     * 暂停服务
     */
    fun pause() {
        try {
            // Waits for the stop and clears the flag, as stopContinuousTranslation does, so a
            // resume that follows starts recognition again.
            if (serviceState.isRecognizing.get()) {
                // Waits on the future so the SDK has stopped before the flag is cleared.
                recognizer?.stopContinuousRecognitionAsync()?.get()
                serviceState.isRecognizing.set(false)
            }
            // Unlike stopContinuousTranslation, this leaves the recording file open and does not
            // wait for translation or synthesis; pushed audio still flows into the stream.
            audioProcessor?.stopRecording()
            Log.d(TAG, "服务已暂停")
        } catch (e: Exception) {
            Log.e(TAG, "暂停服务失败", e)
        }
    }

    /**
     * 恢复服务
     */
    fun resume() {
        try {
            // Resumes only when continuous recognition is enabled; start returns true without
            // acting if recognition is already on.
            if (serviceState.isInitialized.get() && serviceConfig.enableContinuousRecognition) {
                startContinuousTranslation()
                Log.d(TAG, "服务已恢复")
            }
        } catch (e: Exception) {
            Log.e(TAG, "恢复服务失败", e)
        }
    }

    /**
     * 检查服务健康状态
     */
    fun checkServiceHealth(): Map<String, Any> {
        // The object entries show only whether each field is non-null.
        return mapOf(
            "initialized" to serviceState.isInitialized.get(),
            "recognizing" to serviceState.isRecognizing.get(),
            "translating" to serviceState.isTranslating.get(),
            "synthesizing" to serviceState.isSynthesizing.get(),
            "speechConfig" to (speechConfig != null),
            "recognizer" to (recognizer != null),
            "synthesizer" to (synthesizer != null),
            "audioProcessor" to (audioProcessor != null),
            "translationService" to (translationService != null),
            "currentLanguage" to serviceConfig.sourceLanguage,
            "targetLanguage" to serviceConfig.targetLanguage
        )
    }


    /**
     * 推送音频数据到服务
     */
    fun pushAudioData(audioData: ByteArray) {
        // Chunks must be in the 16 kHz, 16-bit, mono format the push stream was created with.
        audioProcessor?.pushAudioData(audioData)
    }

    /**
     * 获取服务状态
     */
    fun getServiceStatus(): Map<String, Boolean> {
        // Same four flags as checkServiceHealth, without the object and language entries.
        return mapOf(
            "initialized" to serviceState.isInitialized.get(),
            "recognizing" to serviceState.isRecognizing.get(),
            "translating" to serviceState.isTranslating.get(),
            "synthesizing" to serviceState.isSynthesizing.get()
        )
    }

    /**
     * 清理资源
     */
    fun dispose() {
        try {
            Log.d(TAG, "开始清理服务资源")

            if (serviceState.isRecognizing.get()) {
                // May block for up to about 5 seconds; a null recordfile1 is caught inside that
                // method.
                stopContinuousTranslation()
            }

            // 重置协程作用域，取消所有正在运行的协程
            resetCoroutineScope()

            recognizer?.let { recognizer ->
                try {
                    // Stopped again regardless of the flag, and waited for before closing, since
                    // close throws while a stop is still running.
                    recognizer.stopContinuousRecognitionAsync().get()
                    recognizer.close()
                } catch (e: Exception) {
                    Log.w(TAG, "清理识别器失败", e)
                }
            }
            recognizer = null

            synthesizer?.let { synthesizer ->
                try {
                    // The synthesizer is closed before speakerConfig, the same order
                    // setupSpeechSynthesizer uses.
                    synthesizer.close()
                } catch (e: Exception) {
                    Log.w(TAG, "清理合成器失败", e)
                }
            }
            synthesizer = null
            speakerConfig?.close()
            speakerConfig = null

            // The processor's dispose stops the worker thread before closing its stream;
            // audioConfig, which wraps that stream, is closed after.
            audioProcessor?.dispose()
            audioProcessor = null

            // 清理音频配置
            audioConfig?.close()
            audioConfig = null

            // 清理 speechConfig
            speechConfig?.close()
            // Closed after the recognizer and synthesizer that were built from it.
            speechConfig = null

            translationService?.dispose()
            translationService = null

            recordfile1?.closeFile(true)
            recordfile1 = null

            // Flags are reset last so a new initialize starts from a clean state and
            // startContinuousTranslation refuses in between.
            serviceState.isInitialized.set(false)
            serviceState.isRecognizing.set(false)
            serviceState.isSynthesizing.set(false)
            serviceState.isTranslating.set(false)
            voiceCache.clear()
            Log.d(TAG, "服务资源清理完成")
        } catch (e: Exception) {
            Log.e(TAG, "清理服务资源失败", e)
        }
    }

    // 数据模型
    data class ServiceState(
        val isInitialized: AtomicBoolean = AtomicBoolean(false),
        val isRecognizing: AtomicBoolean = AtomicBoolean(false),
        val isSynthesizing: AtomicBoolean = AtomicBoolean(false),
        val isTranslating: AtomicBoolean = AtomicBoolean(false)
    )

    // 事件回调接口
    interface ServiceEventCallback {
        /**
         * Delivered on the main thread after a successful initialize.
         */
        fun onServiceInitialized()
        fun onRecognitionStarted()
        fun onRecognitionStopped()
        /**
         * Partial text; confidence is always 0.8 because extractConfidence returns a constant.
         */
        fun onRecognizing(text: String, language: String, confidence: Float)
        fun onRecognized(text: String, language: String, confidence: Float)
        fun onTranslationStarted(text: String)
        fun onTranslated(originalText: String, translatedText: String, targetLanguage: String)
        fun onTranslationFailed(text: String, error: String)
        fun onSynthesisStarted(text: String)
        /**
         * Called with empty text and 0.5 on each Synthesizing event.
         */
        fun onSynthesisProgress(text: String, progress: Float)
        fun onSynthesisCompleted(text: String)
        fun onSynthesisFailed(text: String, error: String)
        /**
         * Called only when the completed result carries non-empty audio.
         */
        fun onSynthesisAudioGenerated(text: String, audioData: ByteArray)
        /**
         * In this class, component is a fixed label such as Initialization, Recognition,
         * Synthesis, Service or LanguageChange.
         */
        fun onError(component: String, error: String)
        /**
         * Labels used in this class are Recognition, Synthesis, Translation, AudioPlayback and
         * LanguageChanged.
         */
        fun onStateChanged(component: String, isActive: Boolean)
    }

    // 翻译服务接口
    interface TranslationServiceInterface {
        /**
         * The Boolean returned is not checked by initializeTranslationService.
         */
        suspend fun initialize(config: Map<String, String>): Boolean
        /**
         * Called inside withTimeout, so an implementation that suspends can be cut off after
         * translationTimeout.
         */
        suspend fun translateText(
            text: String,
            sourceLanguage: String,
            targetLanguage: String
        ): TranslationResult

        fun dispose()
    }

    data class TranslationResult(
        val success: Boolean,
        val translatedText: String? = null,
        val error: String? = null,
        val confidence: Float = 0f
    )
    /**
     * 音频处理器
     */
    inner class AudioProcessor {
        private var pushAudioStream: PushAudioInputStream? = null
        /**
         * An unbounded queue, so offer in pushAudioData never rejects a chunk while the processor
         * runs.
         */
        private val audioQueue = LinkedBlockingQueue<ByteArray>()
        private var processingThread: Thread? = null
        private val isRunning = AtomicBoolean(false)

        fun initialize() {
            pushAudioStream =
                AudioInputStream.createPushStream(AudioStreamFormat.getWaveFormatPCM(SAMPLE_RATE.toLong(), BITS_PER_SAMPLE.toShort(), CHANNELS.toShort()))
            // Set before the thread starts so its loop condition is already true.
            isRunning.set(true)
            startProcessingThread()
        }

        private fun startProcessingThread() {
            processingThread = Thread {
                while (isRunning.get()) {
                    try {
                        val audioData: ByteArray? =
                            audioQueue.poll(100, TimeUnit.MILLISECONDS)
                        if (audioData != null) {
                            pushAudioStream?.write(audioData)
                            // 录音
                            recordfile1?.saveAudioDataToWav(audioData)
                        }
                    } catch (_: InterruptedException) {
                        // Restores the interrupt status and leaves the loop; dispose interrupts
                        // the thread to wake a blocked poll.
                        Thread.currentThread().interrupt()
                        break
                    } catch (e: Exception) {
                        // Other failures are logged and the loop continues, so only that chunk is
                        // lost.
                        Log.e(TAG, "音频处理异常", e)
                    }
                }
            }
            processingThread?.name = "AudioProcessingThread"
            processingThread?.start()
        }

        /**
         * Null before initialize and after dispose.
         */
        fun getAudioStream(): PushAudioInputStream? = pushAudioStream

        fun startRecording() {
            Log.d(TAG, "开始音频录制")
        }

        fun stopRecording() {
            Log.d(TAG, "停止音频录制")
        }

        fun pushAudioData(audioData: ByteArray) {
            // Chunks offered after dispose are dropped. Order is kept because one thread drains
            // the FIFO queue.
            if (isRunning.get()) {
                audioQueue.offer(audioData)
            }
        }

        fun dispose() {
            try {
                Log.d(TAG, "开始释放音频处理器资源...")

                // Cleared first, so the worker loop ends at its next check even if the interrupt
                // below is missed.
                isRunning.set(false)

                // 停止处理线程
                processingThread?.let { thread ->
                    if (thread.isAlive) {
                        thread.interrupt()
                        try {
                            // Waits at most 2 seconds; if the thread is still alive, the stream is
                            // closed anyway.
                            thread.join(2000)
                            if (thread.isAlive) {
                                Log.w(TAG, "音频处理线程未能正常结束")
                            } else {
                                Log.d(TAG, "音频处理线程已结束")
                            }
                        } catch (e: InterruptedException) {
                            Log.w(TAG, "等待音频处理线程结束时被中断")
                            Thread.currentThread().interrupt()
                        }
                    }
                }
                processingThread = null

                // 关闭音频流
                try {
                    // Closed after the thread has ended or the wait has timed out, so normally no
                    // write races the close.
                    pushAudioStream?.close()
                    pushAudioStream = null
                    Log.d(TAG, "音频流已关闭")
                } catch (e: Exception) {
                    Log.e(TAG, "关闭音频流失败", e)
                }

                // 清理队列
                try {
                    // Chunks still queued are discarded and never reach the recognizer or the
                    // recording file.
                    val remainingItems = audioQueue.size
                    audioQueue.clear()
                    Log.d(TAG, "音频队列已清理，丢弃 $remainingItems 个数据包")
                } catch (e: Exception) {
                    Log.e(TAG, "清理音频队列失败", e)
                }

                Log.d(TAG, "音频处理器资源释放完成")

            } catch (e: Exception) {
                Log.e(TAG, "释放音频处理器资源时发生异常", e)
            }
        }
    }
}
