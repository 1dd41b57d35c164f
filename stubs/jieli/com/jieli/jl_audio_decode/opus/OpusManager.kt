// Replacement for the JieLi audio-decode SDK (not served by any registry here). The codec work is
// Concentus, a pure Java Opus. PCM is 16-bit little-endian at the option's rate and channel count.
// Framing: without a head, the Opus data is a run of packets of exactly packetSize bytes; with a
// head (hasHead), each packet is preceded by its length as 2 bytes, big-endian. The encoder takes
// 16 kHz mono PCM and gives one packetSize-byte CBR packet per 20 ms (40 bytes = 16 kbit/s).
package com.jieli.jl_audio_decode.opus

import com.jieli.jl_audio_decode.callback.OnDecodeStreamCallback
import com.jieli.jl_audio_decode.callback.OnEncodeStreamCallback
import com.jieli.jl_audio_decode.callback.OnStateCallback
import com.jieli.jl_audio_decode.exceptions.OpusException
import com.jieli.jl_audio_decode.opus.model.OpusOption
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import java.io.ByteArrayOutputStream
import java.io.File

class OpusManager {
    private var decodeStream: StreamDecoder? = null
    private var encodeStream: StreamEncoder? = null

    init {
        try {
            OpusDecoder(16000, 1)
        } catch (e: Throwable) {
            throw OpusException("Opus codec unavailable: ${e.message}", e)
        }
    }

    fun decodeFile(inPath: String, outPath: String, option: OpusOption, callback: OnStateCallback) {
        Thread({
            callback.onStart()
            try {
                val decoder = StreamDecoder(option) { }
                val pcm = decoder.decode(File(inPath).readBytes())
                if (decoder.pending() > 0) throw OpusException("truncated packet: ${decoder.pending()} bytes left")
                File(outPath).apply { parentFile?.mkdirs() }.writeBytes(pcm)
                callback.onComplete(outPath)
            } catch (e: Exception) {
                callback.onError(ERROR_DECODE, e.message ?: e.toString())
            }
        }, "OpusFileDecoder").start()
    }

    fun startDecodeStream(option: OpusOption?, callback: OnDecodeStreamCallback) {
        decodeStream = StreamDecoder(option ?: OpusOption()) { callback.onDecodeStream(it) }.also {
            it.callback = callback
        }
        callback.onStart()
    }

    fun writeAudioStream(data: ByteArray?) {
        val stream = decodeStream ?: return
        try {
            stream.decode(data ?: return)
        } catch (e: Exception) {
            stream.callback?.onError(ERROR_DECODE, e.message ?: e.toString())
        }
    }

    fun isDecodeStream() = decodeStream != null

    fun stopDecodeStream() {
        val stream = decodeStream ?: return
        decodeStream = null
        stream.callback?.onComplete(null)
    }

    fun startEncodeStream(callback: OnEncodeStreamCallback) {
        encodeStream = StreamEncoder(callback)
        callback.onStart()
    }

    fun writeEncodeStream(pcm: ByteArray?) {
        val stream = encodeStream ?: return
        try {
            stream.encode(pcm ?: return)
        } catch (e: Exception) {
            stream.callback.onError(ERROR_ENCODE, e.message ?: e.toString())
        }
    }

    fun isEncodeStream() = encodeStream != null

    fun stopEncodeStream() {
        val stream = encodeStream ?: return
        encodeStream = null
        stream.callback.onComplete(null)
    }

    fun release() {
        stopDecodeStream()
        stopEncodeStream()
    }

    /** Splits incoming bytes into packets as the option frames them and decodes each one. */
    private class StreamDecoder(private val option: OpusOption, private val onFrame: (ByteArray) -> Unit) {
        var callback: OnDecodeStreamCallback? = null
        private val decoder = OpusDecoder(option.sampleRate, option.channel)
        private val frame = ShortArray(option.sampleRate * 120 / 1000 * option.channel)
        private var buffer = ByteArray(0)

        fun pending() = buffer.size

        @Synchronized
        fun decode(data: ByteArray): ByteArray {
            buffer += data
            val out = ByteArrayOutputStream()
            var pos = 0
            try {
                while (true) {
                    val header = if (option.hasHead) 2 else 0
                    if (buffer.size - pos < header) break
                    val length = if (option.hasHead)
                        ((buffer[pos].toInt() and 0xFF) shl 8) or (buffer[pos + 1].toInt() and 0xFF)
                    else option.packetSize
                    if (buffer.size - pos - header < length) break
                    val start = pos + header
                    pos = start + length // a packet that fails to decode is dropped, not read again
                    if (length <= 0) throw OpusException("bad packet length $length")
                    val samples = decoder.decode(buffer, start, length, frame, 0, frame.size / option.channel, false)
                    val pcm = toLittleEndian(frame, samples * option.channel)
                    out.write(pcm)
                    onFrame(pcm)
                }
            } finally {
                buffer = buffer.copyOfRange(pos, buffer.size)
            }
            return out.toByteArray()
        }
    }

    /** Cuts 16 kHz mono PCM into 20 ms frames and encodes each into one CBR packet. */
    private class StreamEncoder(val callback: OnEncodeStreamCallback) {
        private val encoder = OpusEncoder(ENCODE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
            setBitrate(ENCODE_PACKET_SIZE * 8 * 1000 / FRAME_MS)
            setUseVBR(false)
        }
        private val frameBytes = ENCODE_RATE * FRAME_MS / 1000 * 2
        private var buffer = ByteArray(0)

        @Synchronized
        fun encode(pcm: ByteArray) {
            buffer += pcm
            var pos = 0
            while (buffer.size - pos >= frameBytes) {
                val samples = ShortArray(frameBytes / 2) { i ->
                    ((buffer[pos + 2 * i].toInt() and 0xFF) or (buffer[pos + 2 * i + 1].toInt() shl 8)).toShort()
                }
                val packet = ByteArray(ENCODE_PACKET_SIZE)
                val length = encoder.encode(samples, 0, samples.size, packet, 0, packet.size)
                callback.onEncodeStream(packet.copyOf(length))
                pos += frameBytes
            }
            buffer = buffer.copyOfRange(pos, buffer.size)
        }
    }

    companion object {
        const val ERROR_DECODE = 1
        const val ERROR_ENCODE = 2
        private const val ENCODE_RATE = 16000
        private const val ENCODE_PACKET_SIZE = 40
        private const val FRAME_MS = 20

        private fun toLittleEndian(samples: ShortArray, count: Int) = ByteArray(count * 2).also {
            for (i in 0 until count) {
                it[2 * i] = samples[i].toInt().toByte()
                it[2 * i + 1] = (samples[i].toInt() shr 8).toByte()
            }
        }
    }
}
