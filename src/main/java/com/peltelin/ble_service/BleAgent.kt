/*
 * Runs one spoken question-and-answer turn for the earbud. Once initialize succeeds, it registers
 * with BleService. A wake-up signal opens the decoder and starts continuous recognition on the
 * external source; while listening is set, audio from onAudioDataReceived is pushed into the
 * recognizer. Whichever comes first of a non-blank result, an error, a cancellation or the 8 s
 * timeout ends listening. After a result, chatExecutor stops recognition, posts the question to
 * the chat completions endpoint and speaks the reply. inTurn blocks new wake-ups until that work
 * finishes.
 */
package com.peltelin.ble_service

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.peltelin.azure_speech.AzureAsrHelper
import com.peltelin.azure_speech.AzureTtsHelper
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 语音交互代理（ChatAgent）：耳机唤醒后识别耳机音频，把识别出的问题发给聊天模型，再把回答合成语音播出。
 * The config keys are the ones BleMediaService keeps; the others stay in its SharedPreferences.
 */
object BleAgent : BleService.Callback {
    private const val TAG = "BleAgent"
    /** How long the agent listens for a question after the wake word. */
    private const val LISTEN_TIMEOUT_MS = 8000L

    private var asrHelper: AzureAsrHelper? = null
    private var ttsHelper: AzureTtsHelper? = null
    private var openaiApiKey = ""
    private var openaiBaseUrl = ""
    private var openaiModel = ""
    private var systemPrompt = ""

    // One turn at a time: from the wake word until the answer is spoken or the turn fails.
    private val inTurn = AtomicBoolean(false)
    /**
     * Set only between a wake-up and the end of listening. compareAndSet on it lets just one of
     * result, error, cancel or timeout end the window.
     */
    private val listening = AtomicBoolean(false)
    // The speech SDK's event threads must not stop the recognizer themselves: the turn's work runs here.
    private val chatExecutor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Posted on the main looper at each wake-up. If another path has already cleared listening,
     * endListening ignores it.
     */
    private val listenTimeout = Runnable { endListening("未听到问题") }
    /**
     * Timeouts and network failures surface as exceptions inside answer, which ends the turn
     * without speech.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Both keys must be non-empty; region and the other fields may be missing. New helpers replace
     * the current ones only after both initialize, so a failed call leaves any earlier helpers and
     * settings in place. A TTS failure disposes the ASR helper just built.
     */
    fun initialize(context: Context, config: Map<String, Any>): Boolean {
        val speechKey = config["azureSpeechKey"]?.toString().orEmpty()
        val apiKey = config["openaiApiKey"]?.toString().orEmpty()
        if (speechKey.isEmpty() || apiKey.isEmpty()) {
            Log.e(TAG, "语音代理初始化失败: API密钥未配置")
            return false
        }
        val region = config["azureSpeechRegion"]?.toString().orEmpty()
        // A missing or non-list supportedLanguages gives zh-CN and en-US. Items go through
        // toString, and the first language also sets the synthesis language.
        val languages = (config["supportedLanguages"] as? List<*>)?.map { it.toString() }?.toTypedArray()
            ?: arrayOf("zh-CN", "en-US")

        val asr = AzureAsrHelper(context)
        if (!asr.initialize(speechKey, region, languages, AzureAsrHelper.AudioSourceType.EXTERNAL)) {
            Log.e(TAG, "语音识别初始化失败")
            return false
        }
        val tts = AzureTtsHelper(context)
        if (!tts.initialize("", speechKey, region, languages.first())) {
            Log.e(TAG, "语音合成初始化失败")
            asr.dispose()
            return false
        }
        asrHelper?.dispose()
        ttsHelper?.release()
        asrHelper = asr
        ttsHelper = tts
        openaiApiKey = apiKey
        // Trailing slashes are dropped so the request URL has a single slash: base/v1/ plus
        // /chat/completions gives base/v1/chat/completions.
        openaiBaseUrl = config["openaiBaseUrl"]?.toString().orEmpty().trimEnd('/')
        openaiModel = config["openaiModel"]?.toString().orEmpty()
        systemPrompt = config["systemPrompt"]?.toString().orEmpty()
        // A new configuration starts with no turn under way.
        mainHandler.removeCallbacks(listenTimeout)
        listening.set(false)
        inTurn.set(false)
        BleService.addCallback(this)
        Log.i(TAG, "语音代理已初始化")
        return true
    }

    override fun onWakeupSignalReceived() {
        val asr = asrHelper ?: return
        // compareAndSet turns a wake-up during a turn into a no-op, even when two arrive at once
        // on different threads.
        if (!inTurn.compareAndSet(false, true)) {
            Log.d(TAG, "上一轮对话未结束，忽略唤醒")
            return
        }
        Log.i(TAG, "唤醒：开始识别耳机音频")
        BleService.openDecoder()
        listening.set(true)
        // Posted before recognition starts, so the 8 s window counts from the wake-up, not from
        // the session start.
        mainHandler.postDelayed(listenTimeout, LISTEN_TIMEOUT_MS)
        // With &&, startContinuousRecognition is skipped when listener setup fails. Either failure
        // goes through endListening, which clears listening and inTurn.
        val started = asr.setupEventListeners(recognizeCallback) &&
            asr.startContinuousRecognition(AzureAsrHelper.AudioSourceType.EXTERNAL)
        if (!started) endListening("识别启动失败")
    }

    override fun onAudioDataReceived(data: ByteArray) {
        // Audio outside the listening window is dropped, as is all audio while there is no helper
        // or audioStream.
        if (listening.get()) asrHelper?.audioStream?.saveAudioDataTo(data)
    }

    private val recognizeCallback = object : AzureAsrHelper.ContinuousRecognizeCallback {
        override fun onRecognizing(recognizing: String?, detectedLanguage: String?) {}

        override fun onResult(text: String?, detectedLanguage: String?) {
            // A blank result leaves listening set, so the window stays open for a later result
            // until the timeout.
            if (text.isNullOrBlank() || !listening.compareAndSet(true, false)) return
            Log.i(TAG, "识别到问题: $text")
            // Stopping the recognizer and the blocking HTTP call move off the SDK callback thread
            // to the single executor, which also runs each turn's work in order.
            chatExecutor.execute {
                closeRecognition()
                answer(text)
            }
        }

        override fun onError(code: Int, error: String?) = endListening("识别错误: [$code] $error")

        override fun onSessionStopped() {}

        override fun onSessionStarted() {}

        override fun onCanceled(reason: String?, errorDetails: String?) = endListening("识别取消: $reason $errorDetails")
    }

    /** Asks the chat model and speaks its answer; any failure ends the turn without speech. */
    private fun answer(question: String) {
        // The body is {"model": openaiModel, "messages": [system prompt, user question]}. The
        // reply text is choices[0].message.content; a missing field throws JSONException, which is
        // handled like an HTTP failure.
        try {
            val messages = JSONArray()
                .put(JSONObject().put("role", "system").put("content", systemPrompt))
                .put(JSONObject().put("role", "user").put("content", question))
            val body = JSONObject().put("model", openaiModel).put("messages", messages).toString()
            val request = Request.Builder()
                .url("$openaiBaseUrl/chat/completions")
                .header("Authorization", "Bearer $openaiApiKey")
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            val reply = httpClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // A non-2xx status throws with the code and body, so the log shows the server's
                // message.
                if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}: $text")
                JSONObject(text).getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").getString("content")
            }
            Log.i(TAG, "模型回答: $reply")
            ttsHelper?.speakOnce(reply)
        } catch (e: Exception) {
            Log.e(TAG, "对话请求失败: ${e.message}")
        } finally {
            // inTurn is cleared once speakOnce returns or anything fails; from then on the next
            // wake-up is accepted.
            inTurn.set(false)
        }
    }

    /**
     * Runs on chatExecutor. closeCodec is posted to the main looper instead of being called on the
     * executor thread.
     */
    private fun closeRecognition() {
        mainHandler.removeCallbacks(listenTimeout)
        asrHelper?.stopContinuousRecognition()
        mainHandler.post { BleService.closeCodec() }
    }

    /** A recognition failure or no question in time ends the turn before any question is asked. */
    private fun endListening(reason: String) {
        // Only the path that still finds listening set logs and cleans up; a timeout after a
        // result, or an error after a cancel, does nothing.
        if (!listening.compareAndSet(true, false)) return
        Log.e(TAG, reason)
        chatExecutor.execute {
            closeRecognition()
            // inTurn is cleared after closeRecognition on the same executor, so a new wake-up
            // cannot begin before the old recognition is stopped.
            inTurn.set(false)
        }
    }

    override fun onScanResult(devices: List<Map<String, Any>>) {}

    override fun onConnectionStateChanged(state: Int) {}

    override fun onLeftAudioDataReceived(data: ByteArray) {}

    override fun onDeviceInfoReceived(infoType: Int, infoData: Map<String, Any>) {}
}
