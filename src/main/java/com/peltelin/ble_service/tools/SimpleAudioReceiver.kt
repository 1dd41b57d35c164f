/*
 * Streams 16-bit mono PCM from either an externally supplied AudioRecord or a queue of
 * caller-provided buffers, and sends each chunk to a callback and to a RecordFile WAV writer.
 * After initAudioRecord starts the background "AudioWriteThread", startAudioRecord, resumeRecord
 * and stopMicrophoneCapture turn the isWriting flag on and off to gate whether that thread
 * consumes data. releaseAudioResources clears isRunning, interrupts the thread and releases the
 * recorder. The thread and callers share audioRecord, writeQueue and the two atomic flags.
 * Separate methods switch Bluetooth SCO and the audio mode, restoring the mode saved at init.
 */
package com.peltelin.ble_service.tools

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

@SuppressLint("MissingPermission")
class SimpleAudioReceiver(private val context: Context) {
    companion object {
        private const val TAG = "SimpleAudioReceiver"
    }

    /**
     * Gets every trimmed chunk through saveAudioDataToWav on the write thread, after the callback;
     * when null, chunks go only to the callback.
     */
    var recordfile: RecordFile? = null

    private var audioManager: AudioManager? = null
    /**
     * Captured in initAudioRecord and put back by restoreOriginalAudioState.
     */
    private var originalAudioMode: Int = AudioManager.MODE_NORMAL

    private val channelConfig: Int = AudioFormat.CHANNEL_IN_MONO

    private val audioFormat: Int = AudioFormat.ENCODING_PCM_16BIT

    /**
     * Bytes per AudioRecord read; at 16-bit mono this is 2048 samples.
     */
    private val bufferSize: Int = 4096
    /**
     * This class never constructs a recorder; it is set from outside, read by the write thread,
     * and released by runExternalCapture or releaseAudioResources.
     */
    var audioRecord: AudioRecord? = null
    /**
     * Unbounded; filled by saveAudioDataTo, drained by the write thread, and cleared on start, on
     * thread exit and on release.
     */
    private val writeQueue = LinkedBlockingQueue<ByteArray>()
    private val isRunning = AtomicBoolean(false)
    /**
     * While false, the write thread stays alive but idles in 10 ms sleeps instead of consuming
     * data.
     */
    private val isWriting = AtomicBoolean(false)
    private var writeThread: Thread? = null
    private var audioDataCallback: AudioDataCallback? = null

    interface AudioDataCallback {
        fun onAudio(data: ByteArray)
    }

    /**
     * Must run before any other call so the write thread exists; each call starts another write
     * thread.
     */
    fun initAudioRecord() {
        isRunning.set(true)
        Log.d(TAG, "initAudioRecord: $isRunning")
        startWriteThread()
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        originalAudioMode = audioManager!!.mode // 保存原始模式
    }


    private fun startWriteThread() {
        writeThread = Thread {
            try {
                while (isRunning.get()) {
                    if (!isWriting.get()) {
                        Thread.sleep(10)
                        continue
                    }
                    // 4. 读取音频数据
                    var size = 0
                    var buffer: ByteArray? = null
                    // A live recording always takes priority: queued buffers from saveAudioDataTo
                    // are drained only while audioRecord is null or not recording. It is read once,
                    // as another thread may release and null it meanwhile.
                    val record = audioRecord
                    // read blocks until data arrives or the recorder is stopped.
                    if (record!=null&&record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                        buffer = ByteArray(bufferSize)
                        size = record.read(buffer, 0, bufferSize)
                        // Negative values are AudioRecord error codes; the chunk is skipped and
                        // the loop retries.
                        if (size<0) {
                            Log.e("tag","读取音频失败，错误码: $size")
                            continue
                        }else if (size==0){
                            continue
                        }
                    }else if (!writeQueue.isEmpty()) {
                        // poll can return null if another thread cleared the queue after the
                        // isEmpty check; size then stays 0 and the loop yields.
                        buffer=writeQueue.poll()
                        size = buffer?.size ?: 0
                    }
                    if (buffer != null && size > 0) {
                        try {
                            // 确保缓冲区大小正确（避免多余空字节）
                            val trimmedBuffer = if (size < buffer.size) buffer.copyOf(size) else buffer
                            // 分发音频数据并写入文件
                                audioDataCallback?.onAudio(trimmedBuffer)
                                recordfile?.saveAudioDataToWav(trimmedBuffer)

                        } catch (e: Exception) {
                            Log.e(TAG, "写入失败: ${e.message}")
                        }
                    } else {
                        Thread.yield()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "写入线程异常: ${e.stackTraceToString()}")
            } finally {
                Log.d(TAG, "音频写入线程退出")
                // 清空写入队列
                writeQueue.clear()
            }
        }.apply {
            name = "AudioWriteThread"
            start()
        }

    }
    fun saveAudioDataTo(buffer:ByteArray){
        // Copied so the caller may reuse its array after this returns.
        writeQueue.offer(buffer.copyOf())
    }
    /**
     * 开始录制
     */
    fun startAudioRecord(callback: AudioDataCallback?) {

        // 清除之前的数据
        audioDataCallback=callback
        // Buffers queued before this start are discarded.
        writeQueue.clear()
        isWriting.set(true)

        // A stopped recorder is released here, so the write thread falls through to draining
        // writeQueue.
        runExternalCapture()
    }

    /**
     * 设置通话音频模式
     */
    private fun setupCommunicationAudioMode() {
        try {
            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // 1. 保存原始音频模式
            originalAudioMode = audioManager!!.mode

            // 2. 设置为通话模式
            audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION

            // 3. 设置扬声器
            audioManager?.isSpeakerphoneOn = true // 使用扬声器

            // 4. 请求音频焦点
            val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .build()
            audioManager?.requestAudioFocus(focusRequest)

            Log.d("AudioMode", "通话音频模式已设置: MODE_IN_COMMUNICATION")

        } catch (e: Exception) {
            Log.e("AudioMode", "设置通话音频模式失败: ${e.message}")
        }
    }

    /**
     * 外部音频捕获启动：释放已停止的 audioRecord
     */
    private fun runExternalCapture(
    ) {
        Log.d("TAG", "外部音频捕获启动")
        try {
            // Only a STOPPED recorder is released; one that is still recording stays and keeps
            // priority over the queue.
            if (audioRecord != null && audioRecord!!.recordingState == AudioRecord.RECORDSTATE_STOPPED) {
                Log.d("TAG", "外部音频捕获启动 释放audioRecord")
                // 1. 停止录制
                audioRecord?.stop()
                // 2. 释放资源
                audioRecord?.release()
                audioRecord = null
            }

        } catch (e: Exception) {
            Log.e("TAG", "外部音频捕获异常: ${e.message}")
        }
    }

    /**
     * 继续录音
     */
    fun resumeRecord() {
        try {
            isWriting.set(true)
            // If runExternalCapture already released and nulled the recorder, this only re-enables
            // queue draining.
            audioRecord?.startRecording()

        } catch (e: Exception) {
            Log.e(TAG, "继续录音失败: ${e.message}")
        }
    }

    /**
     * 停止麦克风捕获
     */
    fun stopMicrophoneCapture() {
        try {
            // The flag is cleared first, but a read already in progress on the write thread can
            // still deliver one last chunk.
            isWriting.set(false)
            audioRecord?.stop()
        } catch (e: Exception) {
            Log.e(TAG, "停止麦克风捕获失败: ${e.message}")
        }
    }

    /**
     * 释放音频资源
     */
    fun releaseAudioResources() {
        try {
            isRunning.set(false)
            isWriting.set(false)

            // interrupt wakes the thread from its sleep; join waits at most 300 ms, and release
            // continues even if the thread is still alive.
            writeThread?.interrupt()
            writeThread?.join(300)

            // 释放录音资源
            audioRecord?.release()
            // Nulled so the write thread's null check sends it away from the released recorder.
            audioRecord = null

        } catch (e: Exception) {
            Log.e(TAG, "释放音频资源失败: ${e.message}")
            e.printStackTrace()
        } finally {
            // Runs even when release throws, so no queued chunks survive.
            writeQueue.clear()
            writeThread = null
        }
    }

    /**
     * 禁用蓝牙音频输入
     */
    fun disableBluetoothAudio() {
        try {
            // Stops Bluetooth SCO routing; the mode is then changed without saving the current
            // one.
            audioManager?.setBluetoothScoOn(false)
            audioManager?.stopBluetoothSco()
            // 使用通信模式避免蓝牙
            audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
        } catch (e: Exception) {
            Log.e("AudioConfig", "Failed to disable Bluetooth: ${e.message}")
        }
    }

    /**
     * Restores the mode captured in initAudioRecord and then turns SCO on, whatever its state was
     * before.
     */
    fun restoreOriginalAudioState() {
        try {
            // 恢复模式
            audioManager?.mode = originalAudioMode
            // 重新启用蓝牙
            audioManager?.setBluetoothScoOn(true)
            audioManager?.startBluetoothSco()
        } catch (e: Exception) {
            Log.e("AudioConfig", "Failed to restore audio state: ${e.message}")
        }
    }

    /**
     * 恢复通话音频模式
     */
    private fun restoreCommunicationAudioMode() {
        try {
            // 1. 恢复原始音频模式
            audioManager?.mode = originalAudioMode

            // 2. 关闭扬声器
            audioManager?.isSpeakerphoneOn = false

            Log.d("AudioMode", "音频模式已恢复")

        } catch (e: Exception) {
            Log.e("AudioMode", "恢复音频模式失败: ${e.message}")
        }
    }

    /**
     * Reports whether the write thread is currently allowed to consume data.
     */
    fun isWriting(): Boolean = isWriting.get()


}
