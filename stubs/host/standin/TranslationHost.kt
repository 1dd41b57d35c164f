// Host steps for speech translation (the translation service's part), for the start command:
//   host translation {"accessKey":"ak","secretKey":"sk"}  starts the translation service stand-in
//                              (TranslationService) knowing that key pair (these by default);
//                              ${translation} is then its URL, to give as the translation endpoint
//   host pushTranslation {"sound":[[600,0.5],[400,0]]}  the Dart side pushes that sound (stretches of
//                              [ms, level] of a 440 Hz tone) as 16 kHz PCM (translation.pushAudioData,
//                              100 ms a call)
package standin

import org.json.JSONObject

object TranslationHost : HostSteps {
    private var service: TranslationService? = null

    fun stop() { service?.close(); service = null }

    override fun run(name: String, args: JSONObject, session: AppStart.Session): Boolean {
        when (name) {
            "translation" -> {
                stop()
                val started = TranslationService(mapOf(args.optString("accessKey", "ak") to args.optString("secretKey", "sk")))
                service = started
                session.vars["translation"] = started.url
                session.print("translation service at ${started.url}")
            }
            "pushTranslation" -> {
                val stretches = args.getJSONArray("sound")
                val pcm = SpeechService.sound((0 until stretches.length()).map { stretches.getJSONArray(it).let { s -> s.getInt(0) to s.getDouble(1) } })
                pcm.asList().chunked(3200).forEach {
                    session.dart.call("com.peltelin.azure_speech", "translation.pushAudioData", mapOf("audioData" to it.toByteArray()))
                }
                session.print("pushed ${pcm.size} bytes")
            }
            else -> return false
        }
        return true
    }
}
