// Host steps for the speech jobs (the system's part and the speech service's), for the start command:
//   host speech                                  starts the speech service stand-in (SpeechService);
//                                                ${speech} is then its URL, to give as the region
//   host microphone {"sound":[[600,0.5],[400,0]]} what Robolectric's AudioRecord hears from each
//                                                recording's start: stretches of [ms, level] of a 440 Hz
//                                                tone (level 0..1, 0 = silence), then silence, in real time
//   host pushAudio {"sound":[[600,0.5],[400,0]]}  the Dart side pushes that sound as external 16 kHz PCM
//                                                (asr.saveAudioDataTo, 100 ms a call)
//   host network {"available":true}              the active network has validated internet (or not:
//                                                Robolectric's default network has none)
package standin

import android.content.Context
import android.media.AudioRecord
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetworkCapabilities

object SpeechHost : HostSteps {
    private var service: SpeechService? = null

    /** The running speech service, started on first use. */
    fun service(): SpeechService = service ?: SpeechService().begin().also { service = it }

    fun stop() { service?.stop(1000); service = null }

    /** Each AudioRecord started from now on hears [pcm] (at its own pace, in real time), then silence. */
    fun microphone(pcm: ByteArray) {
        val sources = java.util.WeakHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()
        ShadowAudioRecord.setSourceProvider { record -> synchronized(sources) { sources.getOrPut(record) { source(record, pcm) } } }
    }

    private fun source(record: AudioRecord, pcm: ByteArray) = object : ShadowAudioRecord.AudioRecordSource {
        val began = System.nanoTime()
        var at = 0L

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val due = (System.nanoTime() - began) / 1000 * record.sampleRate * 2 / 1_000_000
            if (at + sizeInBytes > due) Thread.sleep((at + sizeInBytes - due) * 1000 / (record.sampleRate * 2))
            for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = if (at + i < pcm.size) pcm[(at + i).toInt()] else 0
            at += sizeInBytes
            return sizeInBytes
        }
    }

    /** The active network with (or without) validated internet, as NetworkStateMonitor checks it. */
    fun network(context: Context, available: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (available) listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .forEach { shadowOf(capabilities).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    private fun sound(args: JSONObject): ByteArray {
        val stretches = args.optJSONArray("sound") ?: JSONArray()
        return SpeechService.sound((0 until stretches.length()).map {
            stretches.getJSONArray(it).let { s -> s.getInt(0) to s.getDouble(1) }
        })
    }

    /** Pushes the sound in [args] to the azure_speech [method] as the Dart side would, 100 ms ([key]) a call. */
    fun pushSound(session: AppStart.Session, method: String, key: String, args: JSONObject) {
        val pcm = sound(args)
        pcm.asList().chunked(3200).forEach {
            session.dart.call("com.peltelin.azure_speech", method, mapOf(key to it.toByteArray()))
        }
        session.print("pushed ${pcm.size} bytes")
    }

    override fun run(name: String, args: JSONObject, session: AppStart.Session): Boolean {
        when (name) {
            "speech" -> {
                session.vars["speech"] = service().url
                session.print("speech service at ${service().url}")
            }
            "microphone" -> microphone(sound(args)).also { session.print("microphone set") }
            "pushAudio" -> pushSound(session, "asr.saveAudioDataTo", "buffer", args)
            "network" -> network(session.context, args.optBoolean("available", true)).also { session.print("network set") }
            else -> return false
        }
        return true
    }
}
