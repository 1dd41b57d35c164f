/*
 * Captures 16-bit mono PCM audio, either from an AudioRecord on the microphone or from buffers
 * handed in through saveAudioDataTo. A single background thread sends each chunk to an optional
 * callback, to a Speech SDK push stream and to recordfile. initAudioRecord must run first, because
 * it starts that thread and fetches the AudioManager. startAudioRecord opens the push stream and
 * turns on forwarding, stopMicrophoneCapture pauses it, and releaseAudioResources ends the thread.
 * The isRunning and isWriting flags, the queue and audioRecord are shared between the caller's
 * thread and the writer thread.
 */
package com.peltelin.azure_speech.tools

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

class SimpleAudioReceiver(private val context: Context) {
    /**
     * Bytes per microphone read. At 16-bit mono that is 2048 samples, which is 128 ms of audio at
     * 16000 Hz.
     */
    private val bufferSize = 4096
    var audioSourceType: AudioSourceType = AudioSourceType.MICROPHONE

    /**
     * The writer thread reads this field directly, so replacing or nulling it changes what that
     * thread sees on its next pass.
     */
    var audioRecord: AudioRecord? = null

    private var audioDataCallback: AudioDataCallback? = null
    var recordfile: RecordFile? = null

    /**
     * Unbounded queue of external chunks. It is drained only while the microphone is not
     * recording.
     */
    private val writeQueue = LinkedBlockingQueue<ByteArray>()
    /**
     * Controls whether the writer thread lives at all. isWriting only pauses forwarding, and the
     * thread keeps polling every 10 ms while it is false.
     */
    private val isRunning = AtomicBoolean(false)

    private var writeThread: Thread? = null
    private val isWriting = AtomicBoolean(false)
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO // 单声道
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT    // PCM 16-bit
    var pushAudioStream: PushAudioInputStream? = null

    private var audioManager: AudioManager? = null
    /**
     * Stays MODE_NORMAL until initAudioRecord or setupCommunicationAudioMode reads the real mode.
     */
    private var originalAudioMode: Int = AudioManager.MODE_NORMAL

    // 在初始化PushStream时使用优化参数
    private fun getOptimalAudioFormat(): AudioStreamFormat {
        // 测试常见采样率，都不可用时使用16000
        val testRates = intArrayOf(16000, 8000, 11025, 22050, 44100)

        // Picks the first rate whose minimum buffer size is positive, because negative values are
        // error codes. runMicrophoneCapture applies the same test with the same mono 16-bit
        // settings, so the stream's declared rate matches the recorder's.
        val rate = testRates.firstOrNull { rate ->
            AudioRecord.getMinBufferSize(
                rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            ) > 0
        } ?: 16000

        Log.i("SimpleAudioReceiver", "使用采样率: ${rate}Hz")
        return AudioStreamFormat.getWaveFormatPCM(
            rate.toLong(),
            16.toShort(),  // 位深度
            1.toShort()    // 单声道
        )
    }

    /**
     * Sets isRunning before starting the thread; otherwise the thread's loop would exit at once.
     * Calling this again starts another writer thread.
     */
    fun initAudioRecord() {
        isRunning.set(true)
        Log.d("SimpleAudioReceiver", "initAudioRecord: $isRunning")
        startWriteThread()
        // 初始化AudioManager
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // 保存原始音频模式
        originalAudioMode = audioManager!!.mode
    }


    // 音频写入线程
    private fun startWriteThread() {
        // Each pass either sleeps while paused, or reads one chunk and hands it on. An
        // InterruptedException from the sleep reaches the outer catch and ends the thread.
        writeThread = Thread {
            try {
                while (isRunning.get()) {
                    if (!isWriting.get()) {
                        Thread.sleep(10)
                        continue
                    }

                    // A recording microphone takes priority. While it records, queued external
                    // chunks wait.
                    var buffer: ByteArray? = null
                    var bytesRead = 0

                    // 优先从系统麦克风读取
                    if (audioRecord?.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                        buffer = ByteArray(bufferSize)
                        bytesRead = audioRecord?.read(buffer, 0, bufferSize) ?: -1
                        // A negative result is an AudioRecord error code. The loop retries at
                        // once, with no sleep.
                        if (bytesRead < 0) {
                            Log.e("tag", "读取音频失败，错误码: $bytesRead")
                            continue
                        } else if (bytesRead == 0) {
                            continue
                        }
                    }
                    // 备选方案：从自定义队列读取
                    else if (writeQueue.isNotEmpty()) {
                        // Queued chunks are always full arrays, so bytesRead equals their size and
                        // they are never trimmed.
                        buffer = writeQueue.poll()
                        bytesRead = buffer?.size ?: 0
                    }

                    // 处理音频数据（核心逻辑）
                    if (buffer != null && bytesRead > 0) {
                        // 流式传输需要完整数据块
                        val completeBuffer = if (bytesRead < buffer.size) {
                            // Example: a read that returns 2048 of 4096 bytes sends only a
                            // 2048-byte copy.
                            buffer.copyOf(bytesRead) // 裁剪到实际读取长度
                        } else {
                            buffer
                        }

                        // 流式写入
                        try {
                            // All three sinks share one try block, so if the callback throws, that
                            // chunk skips the push stream and the file.
                            audioDataCallback?.onAudio(completeBuffer)
                            pushAudioStream?.write(completeBuffer)
                            recordfile?.saveAudioDataToWav(completeBuffer)
                        } catch (e: Exception) {
                            Log.e("SimpleAudioReceiver", "写入失败: ${e.message}")
                        }
                    } else {
                        // 缓冲区空，短暂让出CPU
                        Thread.yield()
                    }
                }
            } catch (e: Exception) {
                Log.e("SimpleAudioReceiver", "写入线程异常: ${e.stackTraceToString()}")
            } finally {
                Log.d("SimpleAudioReceiver", "音频写入线程退出")
                // Drops any external chunks that were never sent once the thread stops.
                writeQueue.clear()
            }
        }.apply {
            name = "AudioWriteThread"
            start()
        }
    }


    /**
     * Ignores buffers while the source is MICROPHONE. It stores a copy, so the caller may reuse
     * its array.
     */
    fun saveAudioDataTo(buffer: ByteArray) {
        if (audioSourceType == AudioSourceType.MICROPHONE) return

        writeQueue.offer(buffer.copyOf())
    }

    /** The push stream the recognizer reads and the write thread writes; made here when missing. */
    fun ensurePushStream(): PushAudioInputStream =
        pushAudioStream ?: AudioInputStream.createPushStream(getOptimalAudioFormat()).also { pushAudioStream = it }

    /**
     * Must follow initAudioRecord, or no thread consumes the audio.
     */
    fun startAudioRecord(
        audioSourceType: AudioSourceType,
        callback: AudioDataCallback?
    ) {
        ensurePushStream()
        this.audioSourceType = audioSourceType
        this.audioDataCallback = callback
        // Clears chunks left over from an earlier session so they are not sent into the new
        // stream.
        writeQueue.clear()
        isWriting.set(true) // 重置控制标志
        // 根据类型启动对应采集
        when (audioSourceType) {
            AudioSourceType.MICROPHONE -> {
                runMicrophoneCapture()
            }

            AudioSourceType.EXTERNAL -> {
                // 外部音频模式，不使用麦克风
                runExternalCapture()
            }
        }
    }

    /**
     * Saves the current mode before switching to communication mode with the speaker on. It then
     * requests transient exclusive focus, and the request object is not kept.
     */
    private fun setupCommunicationAudioMode() {
        try {
            // 初始化AudioManager
            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // 保存原始音频模式
            originalAudioMode = audioManager!!.mode

            // 设置通话音频模式
            audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION

            // 启用扬声器
            audioManager?.isSpeakerphoneOn = true


            // 通话焦点请求
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()

            val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(audioAttributes)
                .build()

            audioManager?.requestAudioFocus(focusRequest)

            Log.d("AudioMode", "通话音频模式已设置: MODE_IN_COMMUNICATION")
        } catch (e: Exception) {
            Log.e("AudioMode", "设置通话音频模式失败: ${e.message}")
        }
    }

    // 麦克风捕获逻辑
    private fun runMicrophoneCapture() {

        try {
            // 使用降级策略选择采样率
            val sampleRates = intArrayOf(16000, 8000, 11025, 22050, 44100 // 44kHz作为最后选择
            )

            // Example: if 16000 Hz reports a positive minimum size N, the recorder uses 16000 Hz
            // with a 2N-byte buffer.
            val sampleRate = sampleRates.firstOrNull { rate ->
                AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat) > 0
            } ?: 16000 // 都不可用时默认用16kHz

            val minBufferSize =
                AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)

            audioRecord?.release() // 释放上一次的录音器
            // The old recorder is released first, because the field is overwritten here.
            audioRecord = AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                    .setAudioFormat(
                        AudioFormat.Builder().setSampleRate(sampleRate)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO).build()
                    ).setBufferSizeInBytes(minBufferSize * 2) // 双倍缓冲区
                   .build()


            // The exception is caught below and only logged. The uninitialised recorder stays in
            // audioRecord, and the writer then falls back to the queue.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                throw IllegalStateException("AudioRecord初始化失败")
            }

            audioRecord?.startRecording()
            Log.d("TAG", "通话模式录音开始，采样率: $sampleRate Hz")

        } catch (e: Exception) {
            Log.e("TAG", "麦克风捕获失败: ${e.message}")
        }
    }

    /**
     * Releases the recorder only if it is stopped. A recorder that is still recording keeps
     * running, and because it has priority, the external queue is not read until it stops.
     */
    private fun runExternalCapture() {
        Log.d("TAG", "外部音频捕获启动")
        try {

            // 麦克风录音已停止时释放audioRecord
            if (audioRecord != null && audioRecord?.recordingState == AudioRecord.RECORDSTATE_STOPPED) {
                Log.d("TAG", "外部音频捕获启动 释放audioRecord")
                audioRecord?.stop()
                audioRecord?.release()
                audioRecord = null
            }

        } catch (e: Exception) {
            Log.e("TAG", "外部音频捕获异常: ${e.message}")
        }
    }

    /**
     * Restarts the same recorder after stopMicrophoneCapture. It does not recreate the push
     * stream, so chunks reach the stream again only after ensurePushStream or startAudioRecord
     * runs.
     */
    fun resumeRecord() {
        // 恢复识别逻辑  继续start
        try {
            isWriting.set(true)
            audioRecord?.startRecording()
        } catch (e: Exception) {
            Log.e("SimpleAudioReceiver", "继续录音失败: ${e.message}")
        }
    }

    fun stopMicrophoneCapture() {
        try {
            // Clears the flag before stopping and closing, so the writer stops taking new chunks.
            isWriting.set(false)
            audioRecord?.stop() // 停止音频采集，但不释放资源（resume时可重启）
            // 释放流资源
            if (pushAudioStream != null) {
                pushAudioStream?.close() // 避免资源泄漏
                pushAudioStream = null
            }
        } catch (e: Exception) {
            Log.e("SimpleAudioReceiver", "停止麦克风捕获失败: ${e.message}")
        }
    }

    /**
     * Ends the writer thread and frees the recorder, waiting at most 300 ms for the thread. The
     * push stream and the audio mode are left as they are, and a new initAudioRecord is needed
     * before capturing again.
     */
    fun releaseAudioResources() {
        try {
            isRunning.set(false)
            isWriting.set(false)

            // The interrupt wakes the thread if it is sleeping in its paused loop.
            writeThread?.interrupt()
            writeThread?.join(300) // 最多等待300ms，避免死锁
            audioRecord?.release()
            audioRecord = null

        } catch (e: Exception) {
            Log.e("SimpleAudioReceiver", "释放音频资源失败: ${e.message}")
            e.printStackTrace()
        } finally {
            writeQueue.clear()
            writeThread = null
        }
    }


    /**
     * Stops Bluetooth SCO and keeps communication mode, so audio uses the device's own microphone
     * and speaker.
     */
    fun disableBluetoothAudio() {
        try {
            // 关闭蓝牙SCO
            audioManager?.isBluetoothScoOn = false
            audioManager?.stopBluetoothSco()

            audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
        } catch (e: Exception) {
            Log.e("AudioConfig", "Failed to disable Bluetooth: ${e.message}")
        }
    }

    /**
     * Sets MODE_NORMAL, not the saved originalAudioMode, and turns SCO on whatever its earlier
     * state was.
     */
    fun restoreOriginalAudioState() {
        try {
            audioManager?.mode = AudioManager.MODE_NORMAL
            audioManager?.isBluetoothScoOn = true
            audioManager?.startBluetoothSco()
        } catch (e: Exception) {
            Log.e("AudioConfig", "Failed to restore audio state: ${e.message}")
        }
    }


    /**
     * 恢复音频通话模式
     */
    private fun restoreCommunicationAudioMode() {
        // Goes back to the mode saved by initAudioRecord or by setupCommunicationAudioMode,
        // whichever ran last.
        try {
            // 恢复原始音频模式
            audioManager?.mode = originalAudioMode

            // 关闭扬声器
            audioManager?.isSpeakerphoneOn = false

            Log.d("AudioMode", "音频模式已恢复")
        } catch (e: Exception) {
            Log.e("AudioMode", "恢复音频模式失败: ${e.message}")
        }
    }

    enum class AudioSourceType {
        MICROPHONE, EXTERNAL
    }

    /**
     * onAudio runs on the writer thread, once per forwarded chunk.
     */
    interface AudioDataCallback {
        fun onAudio(data: ByteArray)
    }

    /**
     * Reports the pause flag, not whether the writer thread is alive.
     */
    fun isWriting(): Boolean = isWriting.get()

    companion object {
    }
}
