// Host steps for the Opus codec: the audio the Dart side or a device would hand the app, and a look
// at what the app made of it.
//   host opusTone {"path": P, "hz": HZ, "ms": MS}  writes a file of Opus packets (40 bytes each, one
//       per 20 ms, 16 kHz mono) that the codec's own encoder makes from a sine tone
//   host pcmTone {"path": P}  prints a 16 kHz mono 16-bit PCM file's length and its tone's frequency
package standin

import com.jieli.jl_audio_decode.callback.OnEncodeStreamCallback
import com.jieli.jl_audio_decode.opus.OpusManager
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File

object OpusHost : HostSteps {
    override fun run(name: String, args: JSONObject, session: AppStart.Session): Boolean {
        val file by lazy { File(args.getString("path")) }
        when (name) {
            "opusTone" -> {
                file.apply { parentFile?.mkdirs() }.writeBytes(encode(tone(args.getInt("hz"), args.getInt("ms"))))
                session.print("wrote ${file.length() / 40} Opus packets to $file")
            }
            "pcmTone" -> {
                val pcm = file.readBytes()
                session.print("$file: ${pcm.size} bytes, ${pcm.size / 32} ms, tone ${frequency(pcm)} Hz")
            }
            else -> return false
        }
        return true
    }

    /** A sine tone of [hz] lasting [ms], 16 kHz mono 16-bit little-endian PCM. */
    fun tone(hz: Int, ms: Int) = SpeechService.tone(ms, hz.toDouble(), 8000 / 32767.0)

    /** The Opus packets the codec's encoder makes of [pcm], one after another. */
    fun encode(pcm: ByteArray): ByteArray {
        val packets = ByteArrayOutputStream()
        OpusManager().apply {
            startEncodeStream(object : OnEncodeStreamCallback {
                override fun onStart() {}
                override fun onEncodeStream(data: ByteArray?) { packets.write(data!!) }
                override fun onComplete(outPath: String?) {}
                override fun onError(code: Int, message: String?) = throw IllegalStateException("$code $message")
            })
            writeEncodeStream(pcm)
            release()
        }
        return packets.toByteArray()
    }

    /** The frequency of 16 kHz mono PCM from its zero crossings, past the codec's first 20 ms. */
    fun frequency(pcm: ByteArray): Int {
        val samples = (320 until pcm.size / 2).map { (pcm[2 * it].toInt() and 0xFF) or (pcm[2 * it + 1].toInt() shl 8) }
        val crossings = samples.zipWithNext().count { (a, b) -> (a < 0) != (b < 0) }
        return if (samples.isEmpty()) 0 else crossings * 8000 / samples.size
    }
}
