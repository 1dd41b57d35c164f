// Host steps for the earbud's audio and the meeting recordings: a look at the WAV files the app
// left, as a person would open them.
//   host wavs {"dir": "${files}"}  prints each .wav file under dir (folder/name): whether its
//       44-byte header is a PCM WAV one whose sizes match the file, its channels, rate and bits,
//       its length in ms, and its tone's frequency (16 kHz mono); ${wav} is the last one's path
package standin

import org.json.JSONObject
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

object AudioHost : HostSteps {
    override fun run(name: String, args: JSONObject, session: AppStart.Session): Boolean {
        if (name != "wavs") return false
        val dir = File(args.getString("dir"))
        val files = dir.walk().filter { it.isFile && it.name.endsWith(".wav") }.sortedBy { it.path }.toList()
        if (files.isEmpty()) session.print("no .wav files under $dir")
        for (file in files) {
            session.print("${file.relativeTo(dir)}: ${describe(file.readBytes())}")
            session.vars["wav"] = file.path
        }
        return true
    }

    /** The header's fields as a WAV reader sees them, and what the data holds. */
    fun describe(wav: ByteArray): String {
        if (wav.size < 44) return "${wav.size} bytes, no WAV header"
        val h = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        val text = { at: Int -> String(wav, at, 4, Charsets.US_ASCII) }
        val valid = text(0) == "RIFF" && text(8) == "WAVE" && text(12) == "fmt " && text(36) == "data" &&
            h.getInt(16) == 16 && h.getShort(20).toInt() == 1 &&
            h.getInt(4) == wav.size - 8 && h.getInt(40) == wav.size - 44
        val channels = h.getShort(22).toInt()
        val rate = h.getInt(24)
        val bits = h.getShort(34).toInt()
        val ms = if (rate > 0 && channels > 0) (wav.size - 44L) * 1000 / (rate * channels * bits / 8) else 0
        val tone = if (channels == 1 && rate == 16000) ", tone ${OpusHost.frequency(wav.copyOfRange(44, wav.size))} Hz" else ""
        return "${if (valid) "valid" else "INVALID"} WAV, $channels ch, $rate Hz, $bits bit, ${wav.size - 44} data bytes, $ms ms$tone"
    }
}
