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
            "pushTranslation" -> SpeechHost.pushSound(session, "translation.pushAudioData", "audioData", args)
            else -> return false
        }
        return true
    }
}
