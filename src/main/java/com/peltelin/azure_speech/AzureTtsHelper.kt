/*
 * Wraps the Azure Speech SDK synthesizer behind the ITtsService interface. initialize builds a
 * SpeechConfig and a SpeechSynthesizer whose audio goes either to the default speaker or to a
 * PushAudioOutputStream, then attaches SDK event handlers that forward lifecycle events and raw
 * audio chunks to registered listeners. Text enters through speakOnce, which wraps it in SSML with
 * the stored voice and prosody and starts asynchronous synthesis, or through speakStream and
 * flushStream, which buffer fragments and release them at punctuation boundaries. Changing the
 * voice or the output stream closes the synthesizer, builds a new one and re-registers the
 * handlers, because handlers belong to one synthesizer instance. isInitialized gates most public
 * calls and is cleared by dispose.
 */
package com.peltelin.azure_speech

import android.content.Context
import com.lanridor.speech.tts.AudioDataListener
import com.lanridor.speech.tts.ITtsService
import com.lanridor.speech.tts.TtsEvent
import com.lanridor.speech.tts.TtsEventListener
import com.lanridor.speech.tts.TtsEventType
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechSynthesisCancellationDetails
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.PushAudioOutputStream
import com.microsoft.cognitiveservices.speech.util.EventHandler
import com.peltelin.azure_speech.tools.SimpleAudioPlayer
import com.peltelin.azure_speech.utils.FileLogger

/**
 * Azure TTS语音合成实现
 */
class AzureTtsHelper(private val context: Context) : ITtsService {
    
    companion object {
        private const val TAG = "AzureTtsHelper"
        /**
         * Seeds currentVoice, which both SSML templates and the SpeechConfig read, so it decides
         * the voice until setVoice changes it.
         */
        private const val DEFAULT_VOICE = "zh-CN-XiaoxiaoNeural"
        private const val DEFAULT_LANGUAGE = ""
    }
    
    private var speechConfig: SpeechConfig? = null
    private var synthesizer: SpeechSynthesizer? = null
    /**
     * Becomes true only after the synthesizer exists and its handlers are attached. dispose clears
     * it, and setVoice, speakOnce, speakStream, flushStream and stop all refuse to act while it is
     * false.
     */
    private var isInitialized = false
    /**
     * Set true when speakOnce starts a synthesis and set false by the completed and canceled
     * handlers, stop and dispose. Because synthesis is asynchronous, this flag is the only local
     * record that audio is still in progress.
     */
    private var isSpeaking = false
    /**
     * Not reset by dispose, so a voice chosen earlier carries over into the next initialize.
     */
    private var currentVoice = DEFAULT_VOICE
    /**
     * When non-null, every synthesizer built by initialize, recreateSynthesizer or
     * setUseInternalPlayer writes its audio here instead of to the default speaker. initialize
     * keeps it across its own dispose call, so it can be set before initialize.
     */
    private var customAudioOutputStream: PushAudioOutputStream? = null
    /**
     * The prosody values are stored as SSML percentage strings and are read only when SSML is
     * generated; they are never pushed into speechConfig. For example, setSpeechParams(rate = 10)
     * stores "+10%".
     */
    private var currentRate = "0%"
    private var currentPitch = "0%"
    private var currentVolume = "100%"
    
    // TTS事件监听器列表
    private val eventListeners = mutableListOf<TtsEventListener>()
    
    // 音频数据监听器列表
    private val audioDataListeners = mutableListOf<AudioDataListener>()
    
    /**
     * Tears down any previous config and synthesizer, then builds new ones. Returns false if any
     * step throws; isInitialized then stays false because dispose has already cleared it and the
     * flag is set only near the end.
     */
    override fun initialize(
        ttsAppId: String,
        ttsAppToken: String,
        ttsResource: String,
        language: String
    ): Boolean {
        return try {
            // 保留初始化前设置的自定义音频输出流
            dispose(keepOutputStream = true)
            
            speechConfig = speechConfigOf(ttsAppToken, ttsResource)
            
            speechConfig?.apply {
                // 使用 RIFF PCM 16kHz 单声道输出
                setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Riff16Khz16BitMonoPcm)
                // The typed setter and the raw property both name 16 kHz, 16-bit mono RIFF PCM.
                // This is the format of the chunks handed to AudioDataListeners and written to a
                // custom output stream.
                setProperty("SPEECH-AudioOutputFormat", "riff-16khz-16bit-mono-pcm")
                
                // 精细化的静音超时设置
                // 初始静音超时 - 检测语音开始后的静音时间，单位毫秒
                setProperty("SpeechServiceConnection_InitialSilenceTimeoutMs", "300")
                // 端点静音超时 - 检测语音结束后的静音时间，单位毫秒
                setProperty("SpeechServiceConnection_EndSilenceTimeoutMs", "300")
                setSpeechSynthesisVoiceName(currentVoice)
            }
            FileLogger.d(TAG, "$currentVoice, format=Riff16Khz16BitMonoPcm")
            
            // Uses the same output choice as recreateSynthesizer, so a stored custom stream takes
            // priority over the speaker.
            val audioOutputConfig = if (customAudioOutputStream != null) {
                // 使用自定义音频输出流
                AudioConfig.fromStreamOutput(customAudioOutputStream!!)
            } else {
                AudioConfig.fromDefaultSpeakerOutput()
            }
            synthesizer = SpeechSynthesizer(speechConfig, audioOutputConfig)
            // 设置SDK原生事件监听器
            setupEventListeners()
            
            // Set before the warmup runs; warmupSynthesizer catches its own exceptions, so a
            // failed warmup still leaves the service initialized and the method returns true.
            isInitialized = true
            FileLogger.d(TAG, "$ttsResource")
            
            // 预热合成器
            warmupSynthesizer()
            
            true
        } catch (e: Exception) {
            FileLogger.e(TAG, "${e.message}")
            false
        }
    }
    
    /**
     * 设置自定义音频输出流，用于拦截和处理音频数据
     * @param outputStream 自定义音频输出流
     * @return 是否设置成功
     */
    fun setCustomAudioOutputStream(outputStream: PushAudioOutputStream?): Boolean {
        return try {
            // The old stream is kept so it can be closed only after any rebuilt synthesizer has
            // moved to the new one. The identity check skips closing when the same stream is set
            // again.
            val oldStream = customAudioOutputStream
            this.customAudioOutputStream = outputStream
            
            // 如果已经初始化，需要重新创建合成器以应用新的输出流
            if (isInitialized) {
                // Without a rebuild, the existing synthesizer would keep writing to the stream it
                // was built with.
                recreateSynthesizer()
            }
            // 关闭被替换的输出流
            if (oldStream !== outputStream) oldStream?.close()
            
            true
        } catch (e: Exception) {
            FileLogger.e(TAG, "设置自定义音频输出流失败: ${e.message}")
            false
        }
    }
    
    // ========== 统一事件监听接口实现 ==========
    
    /**
     * 添加事件监听器
     */
    override fun addListener(listener: TtsEventListener) {
        // Adding the same listener twice has no effect, so each listener receives every event only
        // once.
        if (!eventListeners.contains(listener)) {
            eventListeners.add(listener)
        }
    }
    
    /**
     * 移除事件监听器
     */
    override fun removeListener(listener: TtsEventListener) {
        eventListeners.remove(listener)
    }
    
    /**
     * 添加音频数据监听器
     * @param listener 音频数据监听器
     */
    override fun addAudioDataListener(listener: AudioDataListener) {
        if (!audioDataListeners.contains(listener)) {
            audioDataListeners.add(listener)
        }
    }
    
    /**
     * 移除音频数据监听器
     * @param listener 音频数据监听器
     */
    override fun removeAudioDataListener(listener: AudioDataListener) {
        audioDataListeners.remove(listener)
    }

	/**
	 * 设置是否使用内部播放器播放音频
	 * @param useInternalPlayer 是否使用内部播放器
	 */
	override fun setUseInternalPlayer(useInternalPlayer: Boolean) {
		// Only two transitions act. Passing false while no custom stream is set switches output to
		// a SimpleAudioPlayer stream, and passing true while a stream is set returns to the
		// speaker. Other combinations leave the output unchanged, including an externally supplied
		// stream.
		if (!useInternalPlayer && customAudioOutputStream == null) {
			// 改用SimpleAudioPlayer的输出流
			val player = SimpleAudioPlayer(context)
			customAudioOutputStream = player.audioOutputStream
			// Before initialize, the stream is only stored and initialize picks it up. Unlike
			// recreateSynthesizer, this path has no try/catch, so failures propagate to the
			// caller.
			if (isInitialized && speechConfig != null) {
				synthesizer?.close()
				val audioOutputConfig = AudioConfig.fromStreamOutput(customAudioOutputStream!!)
				synthesizer = SpeechSynthesizer(speechConfig, audioOutputConfig)
				setupEventListeners()
			}
		} else if (useInternalPlayer && customAudioOutputStream != null) {
			// 恢复默认扬声器输出
			val oldStream = customAudioOutputStream
			customAudioOutputStream = null
			if (isInitialized && speechConfig != null) {
				synthesizer?.close()
				val audioOutputConfig = AudioConfig.fromDefaultSpeakerOutput()
				synthesizer = SpeechSynthesizer(speechConfig, audioOutputConfig)
				setupEventListeners()
			}
			// Closed only after the new speaker-backed synthesizer has replaced the one that wrote
			// to it.
			oldStream?.close() // 关闭原输出流，释放其播放器
		}
	}
    
    // ========== 音频输出设备控制 ==========
    
    /**
     * 设置音频输出设备
     * @param device 音频输出设备
     * @return 是否设置成功
     */
    override fun setAudioOutputDevice(device: com.lanridor.speech.tts.AudioOutputDevice): Boolean {
        // Changes only the AudioManager routing state and leaves the synthesizer untouched. It
        // also returns true when the AudioManager cannot be obtained, because the safe cast then
        // yields null and the let block is skipped.
        return try {
            // Azure TTS使用Android的AudioManager来控制音频输出设备
			FileLogger.e(TAG, "音频输出设备类型device=: $device")

			val audioManager = context.getSystemService(android.content.Context.AUDIO_SERVICE) as? android.media.AudioManager
			audioManager?.let {
				when (device) {
					com.lanridor.speech.tts.AudioOutputDevice.DEFAULT -> {
						it.mode = android.media.AudioManager.MODE_NORMAL
						// 系统自动选择设备，不强制切换
						it.isSpeakerphoneOn = false
						// 对于蓝牙设备，需要额外的处理
						it.startBluetoothSco()
					}
					com.lanridor.speech.tts.AudioOutputDevice.SPEAKER -> {
						// MODE_IN_COMMUNICATION with the speakerphone on routes audio to the
						// built-in loudspeaker.
						it.mode = android.media.AudioManager.MODE_IN_COMMUNICATION
						it.isSpeakerphoneOn = true

						// 停止蓝牙SCO连接
						it.stopBluetoothSco()
					}
					com.lanridor.speech.tts.AudioOutputDevice.HEADPHONES -> {
						it.mode = android.media.AudioManager.MODE_NORMAL
						it.isSpeakerphoneOn = false
						// 对于蓝牙设备，需要额外的处理
						it.startBluetoothSco()
					}
				}
			}
			true
        } catch (e: Exception) {
            FileLogger.e(TAG, "${e.message}")
            false
        }
    }
    
    /**
     * 触发事件
     * @param eventType 事件类型
     * @param eventParams 事件参数
     */
    private fun notifyEvent(eventType: TtsEventType, eventParams: Map<String, Any> = emptyMap()) {
        // Each listener runs inside its own try/catch, so an exception in one listener is logged
        // and the remaining listeners are still notified.
        val event = TtsEvent(eventType, eventParams)
        // 创建监听器列表的副本，避免并发修改异常
        val listenersCopy = ArrayList(eventListeners)
        for (listener in listenersCopy) {
            try {
                listener.onEvent(event)
            } catch (e: Exception) {
                FileLogger.e(TAG, "通知事件异常: ${e.message}")
            }
        }
    }

    
    /**
     * 设置语音合成事件监听器
     */
    private fun setupEventListeners() {
        // Must run after every new SpeechSynthesizer is constructed; otherwise the new instance
        // would raise no TtsEvents and deliver no audio chunks.
        synthesizer?.apply {

            // 合成开始事件
            SynthesisStarted?.addEventListener(EventHandler { _, e ->
                val utteranceId = e.result.resultId
                FileLogger.d(TAG, "语音合成开始: resultId=$utteranceId")
                notifyEvent(TtsEventType.SYNTHESIS_STARTED)
                // PLAYBACK_STARTED is fired from the same SDK event as SYNTHESIS_STARTED, so it
                // marks the start of synthesis rather than the moment audio becomes audible.
                notifyEvent(TtsEventType.PLAYBACK_STARTED)
            })

			// Fires once for each audio chunk produced during synthesis. The same byte array is
			// passed to every audio listener, and a failing listener does not stop the others.
			Synthesizing?.addEventListener(EventHandler { _, e ->
				val audioData = e.result.audioData

				val audioLength = audioData.size
				FileLogger.d(TAG, "接收到音频数据: $audioLength")

				// 只有当数据长度大于0时才传递音频数据
				if (audioLength != 0) {
					// 创建监听器列表的副本，避免并发修改异常
					for (listener in ArrayList(audioDataListeners)) {
						try {
							listener.onAudioData(audioData)
						} catch (ex: Exception) {
							FileLogger.e(TAG, "${ex.message}")
						}
					}
				}
			})
            SynthesisCompleted?.addEventListener(EventHandler { _, e ->
                val utteranceId = e.result.resultId
                FileLogger.d(TAG, "语音合成完成: resultId=$utteranceId${e.result.audioLength}")
                // Reset here because speakOnce returns as soon as synthesis is queued.
                isSpeaking = false
                notifyEvent(TtsEventType.SYNTHESIS_COMPLETED)
                notifyEvent(TtsEventType.PLAYBACK_COMPLETED)
            })
            
            SynthesisCanceled?.addEventListener(EventHandler { _, e ->
                val reason = e.result.reason
                FileLogger.e(TAG, "语音合成取消: reason=$reason")
                // Cancellation details are extracted only when the result reason is Canceled.
                if (reason == ResultReason.Canceled) {
                    val cancellation = SpeechSynthesisCancellationDetails.fromResult(e.result)
                    FileLogger.e(TAG, "${cancellation.reason}, errorCode=${cancellation.errorCode}, errorDetails=${cancellation.errorDetails}")
                }
                isSpeaking = false
                notifyEvent(TtsEventType.SYNTHESIS_CANCELED)
            })
        }
    }
    
    /**
     * Stores the name both in currentVoice, which the SSML voice element uses, and in the config.
     * recreateSynthesizer handles its own exceptions, so this returns true even when the rebuild
     * fails; that failure is reported only through a RECREATE_FAILED event.
     */
    override fun setVoice(voiceName: String): Boolean {
        if (!isInitialized) {
            return false
        }
        
        return try {
            currentVoice = voiceName
            speechConfig?.setSpeechSynthesisVoiceName(voiceName)
            
            // 重新创建synthesizer以应用新设置
            recreateSynthesizer()
            true
        } catch (e: Exception) {
            FileLogger.e(TAG, "${e.message}")
            notifyEvent(TtsEventType.ERROR, mapOf(
                "errorCode" to "VOICE_SET_FAILED",
                "errorMessage" to "${e.message}"
            ))
            false
        }
    }
    
    /**
     * 重新创建语音合成器以应用配置更改
     */
    private fun recreateSynthesizer() {
        // The old synthesizer is closed before the new one is built. The handlers are then
        // attached to the new instance, and listener registrations carry over because they live in
        // this class's lists.
        try {
            synthesizer?.close()
            
            val audioOutputConfig = if (customAudioOutputStream != null) {
                AudioConfig.fromStreamOutput(customAudioOutputStream!!)
            } else {
                AudioConfig.fromDefaultSpeakerOutput()
            }
            
            synthesizer = SpeechSynthesizer(speechConfig, audioOutputConfig)
            setupEventListeners()
        } catch (e: Exception) {
            FileLogger.e(TAG, "${e.message}")
            notifyEvent(TtsEventType.ERROR, mapOf(
                "errorCode" to "RECREATE_FAILED",
                "errorMessage" to "${e.message}"
            ))
        }
    }

    /**
     * 预热语音合成器：用极短、零音量文本进行一次合成
     */
    private fun warmupSynthesizer() {
        try {
            // The text is a single dot spoken at 0% volume, using the current voice, rate and
            // pitch. It is started asynchronously and not awaited. Because the handlers are
            // already attached, listeners also receive start and completed events for this warmup.
            val ssml = """
            <speak version="1.0" xmlns="http://www.w3.org/2001/10/synthesis" xml:lang="zh-CN">
              <voice name="$currentVoice">
                <prosody rate="$currentRate" pitch="$currentPitch" volume="0%">
                  .
                </prosody>
              </voice>
            </speak>
            """.trimIndent()
            synthesizer?.SpeakSsmlAsync(ssml)
        } catch (e: Exception) {
            FileLogger.d(TAG, "${e.message}")
        }
    }

    /**
     * 清理文本中的URL和标点符号，专为TTS优化
     */
    fun cleanTextForTTS(text: String): String {
        // 正则表达式：匹配所有URL
        val urlRegex = "https?://\\S+".toRegex()

        // 正则表达式：匹配标点符号和特殊符号
        val punctuationRegex = "[\\p{Punct}]".toRegex()

        val extraRegex = "".toRegex()

        return text
            .replace(urlRegex, "")
            .replace(punctuationRegex, "")
            .replace(extraRegex, "")
            .replace("\\s+".toRegex(), " ")
            .trim()
    }

    /**
     * 设置语音合成参数
     * @param rate 语速 (0为正常)
     * @param pitch 音调 (0为正常)
     * @param volume 音量 (0-100)
     */
    private fun setSpeechParams(rate: Int = 0, pitch: Int = 0, volume: Int = 100): Boolean {
        if (!isInitialized) {
            return false
        }
        
        return try {
            // 将参数值转换为字符串格式
            this.currentRate = formatPercentage(rate)
            this.currentPitch = formatPercentage(pitch)
            // Volume is clamped, so 150 becomes "100%" and -5 becomes "0%". Rate and pitch are not
            // clamped.
            this.currentVolume = "${volume.coerceIn(0, 100)}%"
            true
        } catch (e: Exception) {
            FileLogger.e(TAG, "${e.message}")
            notifyEvent(TtsEventType.ERROR, mapOf(
                "errorCode" to "PARAMS_SET_FAILED",
                "errorMessage" to "${e.message}"
            ))
            false
        }
    }
    
    /**
     * 格式化百分比参数
     */
    private fun formatPercentage(value: Int): String {
        // For example, 20 gives "+20%", -10 gives "-10%" and 0 gives "+0%".
        return if (value >= 0) "+$value%" else "$value%"
    }
    
    /**
     * 生成SSML格式的文本
     */
    private fun generateSsml(text: String): String {
        // 移除可能影响SSML的特殊字符
        val removedChars = listOf("#", "*", "", "", "", "", "", "", "", "", "", "")
        var cleanText = text
            .replace("&", "")
            .replace("<", "")
            .replace(">", "")
        for (removed in removedChars) {
            cleanText = cleanText.replace(removed, "")
        }

        return """$currentVoice">
            <mstts:express-as style="cheerful">
              <prosody rate="$currentRate" pitch="$currentPitch" volume="$currentVolume">
                <say-as interpret-as="text">$cleanText</say-as>
              </prosody>
            </mstts:express-as>
          </voice>
        </speak>
        """.trimIndent()
    }

    /**
     * 专为TTS优化的SSML生成
     */
    private fun generateOptimizedSsml(text: String): String {
        // 基础清理：移除可能影响SSML的特殊字符
        val basicCleanText = text
            .replace("&", "")
            .replace("<", "")
            .replace(">", "")
            .replace("#", "")
            .replace("*", "")

        val cleanedText = basicCleanText.replace("".toRegex(), "").trim()
        
        // The cleaned text is inserted unescaped into the prosody element, so &, < and > must be
        // removed beforehand to keep the SSML well formed. They are dropped rather than escaped;
        // for example, "A & B" becomes "A  B".
        return """
        <speak version="1.0" xmlns="http://www.w3.org/2001/10/synthesis" xml:lang="zh-CN">
          <voice name="$currentVoice">
            <prosody rate="$currentRate" pitch="$currentPitch" volume="$currentVolume">$cleanedText
            </prosody>
          </voice>
        </speak>
        """.trimIndent()
    }
    
    override fun speakOnce(text: String): Boolean {
        if (!isInitialized) {
            FileLogger.e(TAG, "")
            notifyEvent(TtsEventType.ERROR, mapOf(
                "errorCode" to "NOT_INITIALIZED",
                "errorMessage" to ""
            ))
            return false
        }
        
        return try {
            // 使用优化后的SSML格式
            val ssml = generateOptimizedSsml(text)
            
            // Set before the asynchronous call and cleared by the completed or canceled handler,
            // or by the catch block if starting throws.
            isSpeaking = true
            // 不在本地触发 SYNTHESIS_STARTED，避免与原生事件重复
            
            FileLogger.d(TAG, "开始语音合成，文本长度: ${text.length}")
            
            // If the synthesizer is null, nothing is spoken, yet the method still returns true.
            synthesizer?.SpeakSsmlAsync(ssml)
            // 返回启动成功，真正的完成事件由SDK异步触发
            true
        } catch (e: Exception) {
            isSpeaking = false
            FileLogger.e(TAG, "语音合成异常: ${e.message}")
            notifyEvent(TtsEventType.ERROR, mapOf(
                "errorCode" to "SYNTHESIS_ERROR",
                "errorMessage" to "语音合成异常: ${e.message}"
            ))
            false
        }
    }
    
    private val streamBuffer = StringBuilder()
    private var lastSpeakTime = 0L
    
    override fun speakStream(text: String): Boolean {
        // Blank text returns false without an error event when the service is initialized; the
        // NOT_INITIALIZED event is sent only when it is not.
        if (!isInitialized || text.isBlank()) {
            if (!isInitialized) {
                notifyEvent(TtsEventType.ERROR, mapOf(
                    "errorCode" to "NOT_INITIALIZED",
                    "errorMessage" to ""
                ))
            }
            return false
        }
        
        return try {
            // 积累文本到缓冲区
            streamBuffer.append(text)
            
            // 距上次合成不足150毫秒时只积累文本
            val currentTime = System.currentTimeMillis()
            // Throttle: a call within 150 ms of the last processed call only appends its text.
            // With calls at t=0 and t=100, the second call's text waits for a later call at t≥150
            // or for flushStream. The first call always proceeds, because lastSpeakTime starts at
            // 0.
            if (currentTime - lastSpeakTime < 150) {
                return true
            }
            lastSpeakTime = currentTime

            val content = streamBuffer.toString()
            
            // 更精细的分句：同时识别句号、感叹号、分号、逗号等
            val punctuations = setOf('.', '。', '!', '！', '?', '？', ';', '；', ',', '，', ':', '：', '\n')
            var lastIndex = -1
            
            // 从后向前查找最后一个合适的标点
            for (i in content.length - 1 downTo 0) {
                if (punctuations.contains(content[i])) {
                    lastIndex = i
                    break
                }
            }
            
            // Everything up to and including the last boundary character is spoken, and the tail
            // stays buffered. For example, "你好，世界。今天" has its last boundary '。' at index 5, so
            // "你好，世界。" is spoken and "今天" waits.
            if (lastIndex >= 0) {
                // 提取要合成的内容
                val toSpeak = content.substring(0, lastIndex + 1)
                // 保留剩余的文本
                streamBuffer.delete(0, lastIndex + 1)
                
                return speakOnce(toSpeak)
            }
            true
        } catch (e: Exception) {
            FileLogger.e(TAG, "流式语音合成失败: ${e.message}")
            notifyEvent(TtsEventType.ERROR, mapOf(
                "errorCode" to "STREAM_FAILED",
                "errorMessage" to "流式语音合成失败: ${e.message}"
            ))
            false
        }
    }
    
    /**
     * Speaks whatever the throttle or missing punctuation left in the buffer, ignoring the 150 ms
     * window. lastSpeakTime is not reset here.
     */
    override fun flushStream(): Boolean {
        if (!isInitialized) {
            notifyEvent(TtsEventType.ERROR, mapOf(
                "errorCode" to "NOT_INITIALIZED",
                "errorMessage" to ""
            ))
            return false
        }
        
        return try {
            // 播放剩余的缓冲区内容
            val remaining = streamBuffer.toString()
            // Cleared before speaking, so the text is not spoken twice if a later speakStream call
            // arrives.
            streamBuffer.clear()
            
            if (remaining.isNotBlank()) {
                speakOnce(remaining)
            } else {
                true
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "刷新流式文本失败: ${e.message}")
            notifyEvent(TtsEventType.ERROR, mapOf(
                "errorCode" to "FLUSH_FAILED",
                "errorMessage" to "刷新流式文本失败: ${e.message}"
            ))
            false
        }
    }
    
    override fun stop(): Boolean {
        if (!isInitialized) {
            return false
        }
        
        return try {
            // Stopping is requested asynchronously. Clearing the buffer right afterwards discards
            // stream text that has not been spoken yet.
            synthesizer?.StopSpeakingAsync()
            streamBuffer.clear()
            isSpeaking = false
            true
        } catch (e: Exception) {
            FileLogger.e(TAG, "停止语音合成失败: ${e.message}")
            notifyEvent(TtsEventType.ERROR, mapOf(
                "errorCode" to "STOP_FAILED",
                "errorMessage" to "停止语音合成失败: ${e.message}"
            ))
            false
        }
    }
    
    override fun release() {
        // Passes no flag, so the custom output stream, and any SimpleAudioPlayer behind it, is
        // closed as well.
        dispose()
    }
    
    private fun dispose(keepOutputStream: Boolean = false) {
        try {
            // stop returns early when the service is not initialized, so in that case the buffer
            // is cleared only by the explicit clear below.
            stop()
            synthesizer?.close()
            synthesizer = null
            
            speechConfig?.close()
            speechConfig = null
            
            // 清理自定义音频输出流
            try {
                // initialize passes true, so a stream set before (re)initializing stays in place
                // for the new synthesizer. release passes false, which closes the stream.
                if (!keepOutputStream) {
                    customAudioOutputStream?.close()
                    customAudioOutputStream = null
                }
            } catch (e: Exception) {
                // 忽略关闭异常
            }
            
            streamBuffer.clear()
            isInitialized = false
            isSpeaking = false
        } catch (e: Exception) {
            // 忽略清理时的异常
            isInitialized = false
            // Both flags are reset even when cleanup throws, so the service reports itself
            // uninitialized and idle afterwards.
            isSpeaking = false
        }
    }
    
    /**
     * Reports the flag, which is true from the start of a speakOnce call until the SDK reports
     * completion or cancellation, or until stop or dispose runs.
     */
    fun isSpeaking(): Boolean {
        return isSpeaking
    }
}
