/*
 * Wraps the Azure Speech SDK for continuous speech recognition fed by a SimpleAudioReceiver push
 * stream, and adds recording-to-file controls plus handling for lost network. The calls must come
 * in order: initialize builds the SpeechConfig and registers the network listener,
 * setupEventListeners builds the audio stream and a fresh recognizer and attaches the callback,
 * and startContinuousRecognition starts audio capture and the recognizer.
 * stopContinuousRecognition closes and nulls the recognizer, so the next start rebuilds it from
 * the saved callback. Recognition and recording share one audioStream and the
 * isContinuousRecognitionActive flag. Network-loss events are debounced, checked again after a
 * delay on the main looper, and stop recognition if the network is still down.
 */
package com.peltelin.azure_speech

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageResult
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.peltelin.azure_speech.tools.RecordFile
import com.peltelin.azure_speech.tools.SimpleAudioReceiver
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Azure语音识别辅助类
 *
 * @property context 应用上下文
 */
class AzureAsrHelper(private val context: Context) {

    // Azure语音SDK相关对象
    private var speechConfig: SpeechConfig? = null
    /**
     * Null means the next startContinuousRecognition must rebuild the recognizer through
     * setupEventListeners; stop and dispose both null it.
     */
    private var recognizer: SpeechRecognizer? = null
    /**
     * Shared by recognition and the recording methods; created lazily by setupMicrophoneStream or
     * enableRecord and set back to null by stopAudioProcessing.
     */
    var audioStream: SimpleAudioReceiver? = null
    private var audioConfig: AudioConfig? = null
    
    // 回调和配置
    private var continuousCallback: ContinuousRecognizeCallback? = null
    private val tag = "AzureAsrHelper"
    /**
     * Reported as the detected language when auto-detection is off, and used as the recognition
     * language in that mode.
     */
    private var currentLanguage = "zh-CN"
    private var supportedLanguages = arrayOf("zh-CN")
    /**
     * True when two or more languages were passed to initialize, which switches the recognizer to
     * automatic language identification.
     */
    private var isAutoDetectLanguage = false

    private var subscriptionKey = ""
    private var region = ""
    var audioSourceType = AudioSourceType.MICROPHONE
    
    // 状态管理
    private var isContinuousRecognitionActive = false

    // 网络状态监听
    private var isNetworkRecovering = false
    /**
     * Zero means no recent loss, so the next loss event always passes the debounce check.
     */
    private var lastNetworkLostTime = 0L
    private var networkLostCount = 0
    private val networkMonitor: NetworkStateMonitor = NetworkStateMonitor(context)

    // 配置参数
    private val maxNetworkLostCount = 3
    /**
     * A loss event that arrives within 3000 ms of the last accepted one is dropped.
     */
    private val networkLostDebounceInterval = 3000L

    /**
     * 识别回调接口
     */
    interface RecognizeCallback {
        fun onResult(text: String, detectedLanguage: String?)
        fun onError(code: Int, error: String?)
    }

    /**
     * 连续识别回调接口
     */
    interface ContinuousRecognizeCallback {
        /**
         * onRecognizing receives partial text from the recognizing event, while onResult receives
         * final text from the recognized event.
         */
        fun onRecognizing(recognizing: String?, detectedLanguage: String?)
        fun onResult(text: String?, detectedLanguage: String?)
        fun onError(code: Int, error: String?)
        fun onSessionStopped()
        fun onSessionStarted()
        fun onCanceled(reason: String?, errorDetails: String?)
    }

    /**
     * 音频源类型枚举
     */
    enum class AudioSourceType {
        MICROPHONE,  // 麦克风录音
        EXTERNAL     // 外部音频输入
    }

    /**
     * 初始化Azure ASR服务
     * 
     * @param subscriptionKey Azure订阅密钥
     * @param region Azure区域
     * @param supportedLanguages 支持的语言列表
     * @param audioSourceType 音频源类型
     * @return 初始化是否成功
     */
    fun initialize(
        subscriptionKey: String,
        region: String,
        supportedLanguages: Array<String> = arrayOf("zh-CN", "en-US"),
        audioSourceType: AudioSourceType = AudioSourceType.MICROPHONE
    ): Boolean {
        // Any exception from building the config or registering the monitor is logged and turned
        // into false.
        return try {
            // Rejected before dispose runs, so a missing key or region leaves the previous setup
            // untouched.
            if (subscriptionKey.isEmpty() || region.isEmpty()) {
                Log.e(tag, "Azure 配置信息不完整")
                return false
            }

            // 释放之前的资源
            dispose()

            // 保存配置信息
            this.subscriptionKey = subscriptionKey
            this.region = region
            this.audioSourceType = audioSourceType
            // An empty array keeps the previously stored list rather than clearing it.
            if (supportedLanguages.isNotEmpty()) {
                this.supportedLanguages = supportedLanguages
            }

            // 设置语言检测模式
            isAutoDetectLanguage = supportedLanguages.size >= 2
            if (!isAutoDetectLanguage && supportedLanguages.isNotEmpty()) {
                currentLanguage = supportedLanguages[0]
            }

            // 创建语音配置
            speechConfig = speechConfigOf(subscriptionKey, region).apply {
                // 配置语言识别
                if (isAutoDetectLanguage) {
                    // Continuous language ID lets the detected language change during a session;
                    // in single-language mode the recognition language is fixed instead.
                    setProperty(PropertyId.SpeechServiceConnection_LanguageIdMode, "Continuous")
                } else {
                    speechRecognitionLanguage = currentLanguage
                }

                // 设置超时属性
                setProperty("SpeechServiceConnection_EndSilenceTimeoutMs", "300")  // 最终静音超时
                // These silence timeouts are in milliseconds and are short, so phrases end and
                // final results arrive quickly after the speaker pauses.
                setProperty("Speech_SegmentationSilenceTimeoutMs", "300")          // 分段间静音超时
                setProperty("SpeechServiceConnection_InitialSilenceTimeoutMs", "200")  // 初始静音超时
                setProperty("SpeechServiceConnection_RecoMode", "INTERACTIVE")     // 交互模式

                // 设置音频格式
                setProperty("Speech_PushStreamFormat", "PCM")
                setProperty("Speech_SegmentationStrategy", "Time")
            }

            // Registered again on every successful initialize; loss and recovery events go to
            // handleNetworkLost and handleNetworkAvailable.
            networkMonitor.initialize( object : NetworkStateMonitor.NetworkStateListener {
                override fun onNetworkAvailable() {
                    handleNetworkAvailable()
                }

                override fun onNetworkLost() {
                    handleNetworkLost()
                }

            })
            // Success here creates no recognizer yet; that happens later in setupEventListeners.
            true
        } catch (e: Exception) {
            Log.e(tag, "初始化失败: ${e.message}")
            false
        }
    }

    /**
     * Checks presence only, since stop and dispose null the recognizer instead of keeping a
     * stopped one.
     */
    private fun isRecognizerValid(): Boolean {
        return recognizer != null
    }

    /**
     * 设置语音识别器
     */
    private fun setupRecognizer(): Boolean {
        // Stops any running session, rebuilds the audio config from the current or a new receiver,
        // then replaces the recognizer; on any failure it releases the receiver so the next
        // attempt starts from a new one.
        return try {
            // 停止现有识别
            if (isContinuousRecognitionActive) {
                recognizer?.stopContinuousRecognitionAsync()
                isContinuousRecognitionActive = false
            }

            // 设置音频流
            setupMicrophoneStream()

            // 释放旧识别器
            recognizer?.close()
            recognizer = null

            // 创建新识别器
            recognizer = if (isAutoDetectLanguage) {
                // The whole supported list is the candidate set, so detected languages can only
                // come from that list.
                val autoDetectConfig = AutoDetectSourceLanguageConfig.fromLanguages(supportedLanguages.toList())
                SpeechRecognizer(speechConfig, autoDetectConfig, audioConfig)
            } else {
                SpeechRecognizer(speechConfig, audioConfig)
            }
            true
        } catch (e: Exception) {
            Log.e(tag, "创建识别器失败: ${e.message}")
            // Drops the receiver after a failure, so a half-built stream is not reused.
            stopAudioProcessing()
            false
        }
    }

    /**
     * 设置麦克风音频流
     */
    private fun setupMicrophoneStream() {
        try {
            Log.d(tag, "设置麦克风流 - 使用拉流方式: }")
            // An existing receiver is reused, so a capture already started by enableRecord keeps
            // feeding the same stream.
            if (audioStream == null) {
                 audioStream = SimpleAudioReceiver(context)
                audioStream!!.initAudioRecord()
            }
            // The recognizer reads whatever the receiver writes into its push stream, so both
            // objects must stay paired until the recognizer is closed.
            audioConfig = AudioConfig.fromStreamInput(audioStream!!.ensurePushStream())
        } catch (e: Exception) {
            Log.e(tag, "设置麦克风流失败: ${e.message}")
            // Rethrown so that setupRecognizer's catch reports the failure.
            throw e
        }
    }

    /**
     * 开始连续语音识别
     */
    fun startContinuousRecognition(
        audioSourceType: AudioSourceType = AudioSourceType.MICROPHONE,
        audioDataCallback: SimpleAudioReceiver.AudioDataCallback? = null
    ): Boolean {
        Log.d(tag, "startContinuousRecognition:$isContinuousRecognitionActive ")

        // The network is checked before any state changes, and a failure is reported to the saved
        // callback as code 1000.
        if(!checkNetworkStatus()){
            Log.e(tag, "网络不可用，无法开始语音识别")
            continuousCallback?.onError(1000, "网络连接不可用，请检查网络设置")
            return false
        }

        // An active session returns true without restarting, so repeated calls have no extra
        // effect.
        if (isContinuousRecognitionActive) {
            return true
        }
        // After a stop nulls the recognizer, it is rebuilt here with the callback saved by an
        // earlier setupEventListeners; without a saved callback the start fails.
        if(!isRecognizerValid()) {
            Log.d(tag, "重新启动连续识别")
            if(continuousCallback == null) {
                Log.e(tag, "无法重新启动连续识别：回调为空")
                continuousCallback?.onError(1001, "回调为空")
                return false
            }else{
                if (!setupEventListeners(continuousCallback!!)) return false
            }
        }


        // Stored because the sessionStopped handler reads it to decide whether to report the stop.
        this.audioSourceType = audioSourceType
        try {
            Log.d(tag, "startContinuousRecognition: ${audioStream!!.isWriting()}")
            // 设置音频流
            if (!audioStream!!.isWriting()) {
                Log.d(tag, "startAudioRecord:$audioSourceType")
                // Maps this class's source enum onto the receiver's enum of the same meaning.
                audioStream!!.startAudioRecord((if (audioSourceType == AudioSourceType.MICROPHONE) SimpleAudioReceiver.AudioSourceType.MICROPHONE else
                    SimpleAudioReceiver.AudioSourceType.EXTERNAL)
                ,audioDataCallback
                )
            } else {
                Log.d(tag, "音频已启动，跳过重复启动")
            }
            // 开始连续识别
            recognizer?.startContinuousRecognitionAsync()
            isContinuousRecognitionActive = true

            return true
        } catch (e: Exception) {
            Log.e(tag, "开始连续识别失败: ${e.message}")
            // A failed start runs the full stop, which also closes and nulls the recognizer.
            stopContinuousRecognition()
            isContinuousRecognitionActive = false
            return false
        }
    }

    /**
     * Needs a prior initialize. Because setupRecognizer builds a new recognizer on each call,
     * listeners are attached once per recognizer, and the callback is saved for later restarts.
     */
    fun setupEventListeners(callback: ContinuousRecognizeCallback): Boolean {
        Log.d(tag, "设置ssssss监听器:${speechConfig} ")
        if (speechConfig == null) {
            callback.onError(1002, "语音服务未初始化")
            return false
        }

        if(!setupRecognizer()) {
            Log.d(tag, "初始化失败: ")
            return false
        }

        return try {
            continuousCallback = callback
            Log.d(tag, "设置ssssss监听器: ")
            // 设置事件监听
            recognizer?.recognizing?.addEventListener { _, e ->
                if (e.result.text.isNotEmpty()) {
                    // Partial results report an empty string when no language has been detected
                    // yet.
                    val resultLanguage = if (isAutoDetectLanguage) {
                        AutoDetectSourceLanguageResult.fromResult(e.result)?.language ?: ""
                    } else {
                        currentLanguage
                    }
                    callback.onRecognizing(e.result.text, resultLanguage)
                }
            }

            recognizer?.recognized?.addEventListener { _, e ->
                if (e.result.reason == ResultReason.RecognizedSpeech) {
                    // Only RecognizedSpeech results with non-empty text reach onResult; silent
                    // NoMatch results produce no call.
                    if (e.result.text.isNotEmpty()) {
                        val resultLanguage = if (isAutoDetectLanguage) {
                            // Final results fall back to the first supported language when
                            // detection gives nothing.
                            AutoDetectSourceLanguageResult.fromResult(e.result)?.language ?: supportedLanguages[0]
                        } else {
                            currentLanguage
                        }
                        callback.onResult(e.result.text, resultLanguage)
                    }
                }
            }

            // 会话事件
            recognizer?.sessionStarted?.addEventListener { _, _ ->
                Log.d(tag, "会话开始事件")
                callback.onSessionStarted()

            }
            recognizer?.sessionStopped?.addEventListener { _, _ ->
                Log.d(tag, "会话结束事件")

                // The stop is reported and the active flag cleared only for EXTERNAL input; for
                // MICROPHONE the flag stays set.
                if(audioSourceType== AudioSourceType.EXTERNAL){
                    callback.onSessionStopped()

                    isContinuousRecognitionActive = false
                }

            }

            // Cancellations are forwarded with the reason as a string and a fixed fallback text
            // when no details are present.
            recognizer?.canceled?.addEventListener { _, args ->
                val errorDetails = args.errorDetails ?: "未知错误"
                val reason = args.reason.toString()
                Log.d(tag, "识别被取消: reason=$reason, details=$errorDetails")

                callback.onCanceled(reason, errorDetails)
            }
            true
        } catch (e: Exception) {
            callback.onError(1001, "启动连续识别失败: ${e.message}")
            false
        }
    }

    /**
     * 停止连续语音识别
     */
    fun stopContinuousRecognition(): Boolean {
        // Without a config, nothing is stopped and false is returned.
        if (speechConfig == null) {
            Log.e(tag, "语音服务未初始化")
            return false
        }

        return try {
            Log.d(tag, "停止连续语音识别: ")
            // 停止音频流
            audioStream?.stopMicrophoneCapture()
            // 停止识别
            recognizer?.stopContinuousRecognitionAsync()?.get(1000, TimeUnit.MILLISECONDS)
            // Reached only if the stop finished within one second; a timeout from the wait above
            // goes to the catch block instead.
            recognizer?.close()
            // Nulling forces the next start to rebuild the recognizer and reattach the saved
            // callback.
            recognizer = null

            isContinuousRecognitionActive = false
            true
        } catch (e: Exception) {
            isContinuousRecognitionActive = false
            Log.e(tag, "停止连续识别失败: ${e.message}")
            // 强制停止音频流
            audioStream?.stopMicrophoneCapture()
            // The catch path repeats the shutdown without waiting for the stop to complete.
            recognizer?.stopContinuousRecognitionAsync()
            recognizer?.close()
            recognizer = null
            isContinuousRecognitionActive = false
            false
        }
    }

    /**
     * 检查是否正在进行连续识别
     */
    fun isContinuousRecognitionActive(): Boolean = isContinuousRecognitionActive

    /**
     * 释放所有资源
     */
    fun dispose() {
        try {
            // 停止所有识别和音频处理
            if (isContinuousRecognitionActive) {
                recognizer?.stopContinuousRecognitionAsync()
                isContinuousRecognitionActive = false
            }
            // 关闭录音文件
            if(audioStream?.recordfile != null){
                // An open recording file is closed with saving enabled before the receiver is
                // released.
                audioStream!!.recordfile!!.closeFile(true)
            }
            // 释放音频资源
            stopAudioProcessing()
            // 清理网络检测相关状态
            clearNetworkDetection()


            // 释放语音识别资源
            recognizer?.close()
            recognizer = null

            // Once the config is gone, setupEventListeners fails with code 1002 until initialize
            // runs again.
            speechConfig?.close()
            speechConfig = null

            audioConfig?.close()
            audioConfig = null

            isContinuousRecognitionActive = false
        } catch (e: Exception) {
            // If a close throws, the remaining references are dropped without being closed.
            isContinuousRecognitionActive = false
            audioConfig = null
            recognizer = null
            speechConfig = null
        }
    }

    /**
     * 停止音频处理
     * 统一处理音频资源的释放
     */
    private fun stopAudioProcessing() {
        // Releases the receiver and its push stream, then forgets it, so the next setup or
        // recording creates a new receiver; if releasing throws, the reference is kept.
        if (audioStream != null) {
            try {
                Log.e(tag, "停止音频处理: }")
                audioStream!!.releaseAudioResources()
                audioStream!!.pushAudioStream?.close()
                audioStream = null
            } catch (e: Exception) {
                Log.e(tag, "关闭麦克风流失败: ${e.message}")
                e.printStackTrace()
            }
        }
    }


    /**
     * 开启录音
     * @param filePath 文件路径
     * @param audioDataCallback 音频数据回调，可为空
     */
    @Throws(IOException::class)
    fun enableRecord(filePath: String, audioDataCallback: SimpleAudioReceiver.AudioDataCallback? = null) {
        // Recording always uses the EXTERNAL source type and reuses a receiver that is already
        // running recognition.
        Log.i(tag, "开启录音:")
        if (audioStream == null) {
            audioStream = SimpleAudioReceiver(context)
            audioStream!!.initAudioRecord()
        }
        if (audioStream!!.recordfile == null) {
            audioStream!!.recordfile = RecordFile()
        }
        audioStream!!.startAudioRecord(SimpleAudioReceiver.AudioSourceType.EXTERNAL, audioDataCallback)
        // Closing first, with saving enabled, finishes any file that is still open before a new
        // file is created at filePath.
        audioStream!!.recordfile!!.closeFile(true)
        audioStream!!.recordfile!!.creatingFiles(filePath)
    }

    /**
     * 移动文件到新路径
     */
    fun moveFile(sourcePath: String, destPath: String): Boolean {
        Log.i(tag, "移动文件到新路径:")
        // True only means a RecordFile existed; the outcome of the move itself is not checked.
        if (audioStream!!.recordfile == null) {
            return false
        }
        audioStream!!.recordfile!!.moveFile(sourcePath, destPath)
        return true
    }

    /**
     * 重命名指定路径的文件
     */
    fun renameFile(filePath: String, newName: String): Boolean {
        Log.i(tag, "重命名指定路径的音频文件:")
        if (audioStream!!.recordfile == null) {
            return false
        }
        audioStream!!.recordfile!!.renameFile(filePath, newName)
        return true
    }

    /**
     * 暂停录音
     */
    fun pauseRecord() {
        Log.i(tag, "停止连续录音:")
        // Only capture stops here; the record file stays open so resumeRecord can continue writing
        // into it.
        if (audioStream!!.recordfile == null) {
            return
        }
        audioStream!!.stopMicrophoneCapture()
    }
    /**
     * 继续录音
     */
    fun resumeRecord() {
        Log.i(tag, "继续录音:")
        if (audioStream!!.recordfile == null) {
            return
        }
        audioStream!!.resumeRecord()
    }

    /**
     * 关闭录音
     * @param isSave 是否保存录音
     */
    fun stopRecord(isSave: Boolean) {
        Log.i(tag, "关闭录音:")
        // Stops capture, then passes isSave to closeFile, which decides whether the recording is
        // kept.
        if (audioStream == null) {
            return
        }

        if (audioStream!!.recordfile == null) {
            return
        }
        audioStream!!.stopMicrophoneCapture()
        audioStream!!.recordfile!!.closeFile(isSave)
    }

    /**
     * 检查网络状态
     * @return true=网络可用，false=网络不可用
     */
    private fun checkNetworkStatus(): Boolean {
        return networkMonitor.checkNetworkStatus()
    }

    /**
     * 判断是否为网络相关错误
     * @param reason 错误码
     * @param errorDetails 错误详细信息
     * @return true=是网络相关错误，false=不是网络相关错误
     */
    private fun isNetworkRelatedError(reason: String, errorDetails: String): Boolean {
        return networkMonitor.isNetworkRelatedError(reason, errorDetails)
    }

    /**
     * 处理网络恢复
     */
    private fun handleNetworkAvailable() {
        // Clearing the timestamp lets the next loss pass the debounce at once; this handler does
        // not restart recognition by itself.
        networkLostCount = 0
        lastNetworkLostTime = 0
        if (!isNetworkRecovering) {
            isNetworkRecovering = true
            Log.d(tag, "网络恢复，准备重新启动识别")
        }
    }

    /**
     * 处理网络丢失
     */
    private fun handleNetworkLost() {
        val currentTime = System.currentTimeMillis()
        // 防抖：如果在防抖时间内，直接跳过
        if (currentTime - lastNetworkLostTime < networkLostDebounceInterval) {
            // Example: losses at 10000 ms and 11500 ms differ by 1500 ms, so the second is
            // dropped; one at 13500 ms differs by 3500 ms and is accepted.
            Log.d(tag, "网络丢失事件被防抖过滤，距离上次触发仅${currentTime - lastNetworkLostTime}ms")
            return // 防抖过滤，防止防抖间隔内重复触发
        }
        lastNetworkLostTime = currentTime
        // The network is checked again 3000 ms later on the main thread, so a brief drop that
        // recovers in time does not stop recognition.
        Handler(Looper.getMainLooper()).postDelayed({
            Log.e(tag, "网络不可用")
            if (checkNetworkStatus()) {
                Log.d(tag, "网络已恢复，重置计数器")
                lastNetworkLostTime = 0
                isNetworkRecovering = true
            } else {
                continuousCallback?.onError(1000, "网络连接不可用，请检查网络设置")
                Log.d(tag, "网络仍未恢复，继续检测")
                networkLostCount = 0
                // If the network is still down, the error is reported through the saved callback
                // before recognition is stopped.
                stopAudioProcessingImmediately()
            }
        }, 3000)

    }

    /**
     * 立即停止音频处理
     */
    private fun stopAudioProcessingImmediately() {
        // Delegates to stopContinuousRecognition, which already catches its own exceptions and
        // returns false on failure.
        try {
            Log.d(tag, "立即停止音频处理")
            stopContinuousRecognition()
        } catch (e: Exception) {
            Log.e(tag, "立即停止音频处理失败: ${e.message}")
        }
    }

    /**
     * 清理网络检测相关状态
     */
    private fun clearNetworkDetection() {
        // 重置计时器
        networkLostCount = 0
        // Clearing the timestamp means a loss right after reinitializing is never debounced
        // against an older event.
        lastNetworkLostTime = 0

    }
}
