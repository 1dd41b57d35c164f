/*
 * Plays raw 16-bit mono PCM at 24 kHz that arrives through a Speech SDK push output stream. The
 * constructor sizes the buffer, builds a streaming AudioTrack and then creates the push stream.
 * Its callback hands each chunk to `writeData`, which starts playback lazily and rebuilds the
 * track if a write produces nothing. One ReentrantLock guards the track, and `start`,
 * `initAudioTrack` and `writeData` call one another while holding it, so the lock must be
 * reentrant. `release` is final: once it has run, `start`, `stop` and writes do nothing, and
 * closing the stream also calls `release`.
 */
package com.peltelin.azure_speech.tools

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import com.microsoft.cognitiveservices.speech.audio.AudioOutputStream
import com.microsoft.cognitiveservices.speech.audio.PushAudioOutputStream
import com.microsoft.cognitiveservices.speech.audio.PushAudioOutputStreamCallback
import com.peltelin.azure_speech.utils.FileLogger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * 简化版音频播放器，以流式方式播放音频
 */
class SimpleAudioPlayer(private val context: Context? = null) {
    companion object {
        private const val TAG = "SimpleAudioPlayer"
        // 音频参数 - 24kHz采样率
        private const val SAMPLE_RATE = 24000
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        /**
         * Example: a minimum buffer of 3840 bytes becomes 19200 bytes. At 48000 bytes per second
         * (24000 samples × 2 bytes × 1 channel) that is 0.4 s of audio.
         */
        private val BUFFER_SIZE_MULTIPLIER = 5 // 缓冲区大小倍数
    }

    private var audioTrack: AudioTrack? = null
    private val lock = ReentrantLock()
    /**
     * Set only by `release`. It turns every later public call and every write into a no-op.
     */
    private var isReleased = false
    private val bufferSize: Int
    private var audioManager: AudioManager? = null

    private var pushOutputStream: PushAudioOutputStream? = null
    /**
     * Hand this stream to the synthesizer as its audio output. After `release` it returns null.
     */
    val audioOutputStream: PushAudioOutputStream?
        get() = pushOutputStream

    // 状态指示 - 运行时访问不加锁，但在核心操作中同步
    var isPlaying: Boolean = false
        private set

    init {
        if (context != null) {
            // With no context, or a service that is not an AudioManager, the Bluetooth check and
            // routing steps are skipped.
            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        }

        // 计算缓冲区大小
        val minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)
        bufferSize = minBufferSize * BUFFER_SIZE_MULTIPLIER

        initAudioTrack()

        // 创建推送流，将音频直接流式传送到播放器
        pushOutputStream = AudioOutputStream.createPushStream(AudioOutputCallback())
    }

    /**
     * 检查是否有蓝牙设备连接
     */
    private fun isBluetoothDeviceConnected(): Boolean {
        if (audioManager == null) return false

        // 检查蓝牙音频设备是否连接
        val devices = audioManager!!.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        for (device in devices) {
            if (device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return true
            }
        }
        return false
    }

    /**
     * 初始化AudioTrack
     */
    private fun initAudioTrack() {
        try {
            lock.withLock {
                // The old track is freed first, so at most one AudioTrack is held. If the build
                // below throws, the field stays null.
                releaseAudioTrack()

                // 检测蓝牙设备状态
                val hasBluetoothConnected = isBluetoothDeviceConnected()

                audioTrack = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setEncoding(AUDIO_FORMAT)
                            .setChannelMask(CHANNEL_CONFIG)
                            .build()
                    )
                    .setBufferSizeInBytes(bufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()

                // 配置音频路由
                configureAudioRouting(hasBluetoothConnected)

                FileLogger.d(TAG, "AudioTrack初始化成功，缓冲区大小：$bufferSize 字节，蓝牙：${if(hasBluetoothConnected) "已连接" else "未连接"}")
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "AudioTrack初始化失败: ${e.message}")
        }
    }

    /**
     * 配置音频路由
     */
    private fun configureAudioRouting(hasBluetooth: Boolean) {
        if (audioManager == null) return

        try {
            if (hasBluetooth) {
                // 蓝牙模式 - 设置为正常模式
                audioManager?.mode = AudioManager.MODE_NORMAL
                FileLogger.d(TAG, "已配置蓝牙音频路由")
            } else {
                // 扬声器模式 - 确保使用扬声器
                audioManager?.mode = AudioManager.MODE_NORMAL
                audioManager?.isSpeakerphoneOn = true
                FileLogger.d(TAG, "已配置扬声器音频路由")
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "配置音频路由失败: ${e.message}")
        }
    }

    /**
     * 释放AudioTrack资源
     */
    private fun releaseAudioTrack() {
        audioTrack?.run {
            try {
                // `stop` is called only on an initialized track. `release` is attempted in either
                // case.
                if (state == AudioTrack.STATE_INITIALIZED) {
                    stop()
                }
                release()
            } catch (e: Exception) {
                FileLogger.e(TAG, "释放AudioTrack失败: ${e.message}")
            }
        }
        audioTrack = null
    }

    /**
     * 开始播放
     */
    fun start() {
        try {
            lock.withLock {
                if (isReleased) return

                // 检测蓝牙状态变化
                val hasBluetooth = isBluetoothDeviceConnected()

                // 如果AudioTrack为空或状态未初始化，重新初始化
                if (audioTrack == null || audioTrack?.state != AudioTrack.STATE_INITIALIZED) {
                    initAudioTrack()
                } else {
                    // 更新音频路由
                    configureAudioRouting(hasBluetooth)
                }

                audioTrack?.play()
                isPlaying = true
                FileLogger.d(TAG, "AudioTrack开始播放")
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "开始播放失败: ${e.message}")
        }
    }

    /**
     * 停止播放
     */
    fun stop() {
        try {
            lock.withLock {
                if (isReleased) return

                audioTrack?.pause()
                // Pausing and then flushing throws away queued audio, so the next `start` does not
                // replay stale samples.
                audioTrack?.flush()

                isPlaying = false
                FileLogger.d(TAG, "AudioTrack停止播放")
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "停止播放失败: ${e.message}")
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        try {
            lock.withLock {
                if (isReleased) return

                releaseAudioTrack()

                // 重置音频路由和状态
                audioManager?.mode = AudioManager.MODE_NORMAL
                // Turns off the speakerphone that `configureAudioRouting` may have forced on.
                audioManager?.isSpeakerphoneOn = false

                // 关闭推送流
                try {
                    // Closing the stream can call `AudioOutputCallback.close` and so `release`
                    // again. The held reentrant lock lets that call in, and it returns early only
                    // if `isReleased` is already set.
                    pushOutputStream?.close()
                    pushOutputStream = null
                } catch (e: Exception) {
                    // 忽略关闭异常
                }

                isPlaying = false
                isReleased = true
                FileLogger.d(TAG, "AudioTrack释放资源")
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "释放资源失败: ${e.message}")
        }
    }

    /**
     * 写入音频数据，直接处理原始PCM数据
     */
    private fun writeData(buffer: ByteArray?, offset: Int, size: Int): Int {
        if (buffer == null || size <= 0 || isReleased) return 0

        try {
            lock.withLock {
                // The first chunk after construction or after `stop` starts playback on its own.
                if (!isPlaying) {
                    start()
                }

                // 直接写入数据
                val written = audioTrack?.write(buffer, offset, size) ?: 0

                // 只有写入失败时才重新初始化
                if (written <= 0) {
                    FileLogger.w(TAG, "写入AudioTrack失败，尝试重新初始化")
                    initAudioTrack()
                    start()
                    return audioTrack?.write(buffer, offset, size) ?: 0
                }

                return written
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "写入音频数据失败: ${e.message}")
            return 0
        }
    }

    /**
     * 音频输出回调
     */
    private inner class AudioOutputCallback : PushAudioOutputStreamCallback() {
        override fun write(dataBuffer: ByteArray): Int {
            // Each chunk is written whole, starting at offset 0. The SDK receives the number of
            // bytes actually accepted, or 0.
            return writeData(dataBuffer, 0, dataBuffer.size)
        }

        override fun close() {
            // When the synthesizer closes the stream, the whole player is released, not just the
            // stream.
            release()
        }
    }
}
