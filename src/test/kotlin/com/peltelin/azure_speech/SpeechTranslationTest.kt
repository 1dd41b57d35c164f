package com.peltelin.azure_speech

import android.media.AudioManager
import com.peltelin.echomeet.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.DartSide
import standin.SpeechHost
import standin.SpeechService
import standin.TranslationService

@RunWith(RobolectricTestRunner::class)
class SpeechTranslationTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own activity (created,
     * started and resumed by setup()), event recorder and services.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = DartSide(controller.get())
    /**
     * Recording starts when the instance is built, so events sent during initialize are caught,
     * such as the single serviceInitialized event counted in the first test.
     */
    private val events = dart.listen("com.peltelin.azure_speech/events")
    /**
     * Only this access/secret pair is accepted; the failure test sends secretKey "wrong" to get
     * HTTP 401 answers.
     */
    private val translator = TranslationService(mapOf("ak" to "sk"))
    private val speech = SpeechHost.service()
    /**
     * This is the text the speech service returns for speak()'s 600 ms tone, and the recognised,
     * translated and failed events are checked against it.
     */
    private val said = "sound of 600 ms at -9 dB"

    @After
    fun tearDown() {
        // The activity's lifecycle is run down before the speech and translation services it talks
        // to are stopped.
        controller.pause().stop().destroy()
        SpeechHost.stop()
        translator.close()
    }

    /**
     * The method name is prefixed with "translation.", so call("pause") invokes
     * "translation.pause", and the result's value is returned as Any?.
     */
    private fun call(method: String, args: Map<String, Any?>? = null) = dart.call("com.peltelin.azure_speech", "translation.$method", args).value
    /**
     * Events are kept in arrival order, so index lookups such as of("recognized")[1] refer to the
     * second utterance.
     */
    private fun of(type: String) = events.where("type", type).filter { it["source"] == "translation" }
    /**
     * The condition is polled through DartSide.waitFor for up to 15 000 ms, and the test fails
     * with the given message if it never holds.
     */
    private fun await(what: String, condition: () -> Boolean) = assertTrue(what, DartSide.waitFor(15_000, condition))
    private fun health() = call("checkServiceHealth") as Map<*, *>
    private fun initialize(source: String, target: String, accessKey: String = "ak", secretKey: String = "sk", region: String = speech.url) =
        call("initialize", mapOf("azureConfig" to mapOf("subscriptionKey" to "key", "region" to region),
            "translationConfig" to mapOf("accessKey" to accessKey, "secretKey" to secretKey, "endpoint" to translator.url),
            "serviceConfig" to mapOf("sourceLanguage" to source, "targetLanguage" to target)))
    /** 600 ms of a tone, then silence: the speech service hears "sound of 600 ms at -9 dB". */
    private fun speak() = SpeechService.sound(listOf(600 to 0.5, 400 to 0.0)).asList().chunked(3200)
        .forEach { assertEquals(true, call("pushAudioData", mapOf("audioData" to it.toByteArray()))) }
    /** The PCM bytes of a WAV answer (the speech service gives 40 ms, 1280 bytes, a character). */
    private fun pcm(wav: Any?) = (wav as ByteArray).let { it.size - String(it, Charsets.ISO_8859_1).indexOf("data") - 8 }

    @Test
    fun translatesPushedSpeechAndSpeaksTheTranslation() {
        assertEquals(true, initialize("en-US", "de-DE"))
        assertEquals(1, of("serviceInitialized").size)
        assertEquals(true, call("startContinuousTranslation"))
        speak()
        await("translation spoken") { of("synthesisAudioGenerated").isNotEmpty() }
        // Two partial results come before the final one: half of the tone (300 ms), then the whole
        // phrase.
        assertEquals(listOf("sound of 300 ms at -9 dB", said), of("recognizing").map { it["text"] })
        assertEquals(listOf(said, "en-US"), of("recognized").single().let { listOf(it["text"], it["language"]) })
        assertEquals(said, of("translationStarted").single()["text"])
        val translated = of("translated").single()
        assertEquals(listOf(said, "Klang von 600 ms bei -9 dB", "de-DE"),
            listOf(translated["originalText"], translated["translatedText"], translated["targetLanguage"]))
        assertEquals("Klang von 600 ms bei -9 dB", of("synthesisStarted").single()["text"])
        // At 1280 bytes per character, "Klang von 600 ms bei -9 dB" has 26 characters, so its WAV
        // answer carries 26 * 1280 = 33 280 PCM bytes.
        assertEquals(26 * 1280, pcm(of("synthesisAudioGenerated").single()["audioData"]))
        assertEquals(true, call("stopContinuousTranslation"))
        // The health map reports that recognition is off once continuous translation has stopped.
        assertEquals(false, health()["recognizing"])
    }

    @Test
    fun failedTranslationsCarryTheServicesOrTheCodesMessage() {
        // The helper initialises again with the given target and keys, then waits for a
        // translationFailed event beyond the count taken before. It checks that the event's text
        // is said and returns its error.
        fun failure(target: String, accessKey: String = "ak", secretKey: String = "sk"): Any? {
            val before = of("translationFailed").size
            assertEquals(true, initialize("en-US", target, accessKey, secretKey))
            call("startContinuousTranslation")
            speak()
            await("failure for $target") { of("translationFailed").size > before }
            return of("translationFailed").last().let { assertEquals(said, it["text"]); it["error"] }
        }
        // This error carries the translation service's own message, which gives the short codes
        // "en -> sw".
        assertEquals("翻译失败: unsupported translation: en -> sw", failure("sw-KE"))
        // This error carries the full locale codes as they were configured, "en-US -> sv-SE".
        assertEquals("翻译失败: 不支持的语言代码: en-US -> sv-SE", failure("sv-SE"))
        val asked = translator.received.size
        assertEquals("翻译失败: HTTP错误: 401", failure("de-DE", secretKey = "wrong"))
        // The single failed translation with the wrong secret caused three requests, and each was
        // answered 401.
        assertEquals(listOf(401, 401, 401), translator.received.drop(asked).map { it.status })
        assertEquals("翻译服务未初始化", failure("de-DE", accessKey = ""))
        // With an empty access key no request reaches the translator, so the count grows by just
        // the three 401 answers, and the error has no prefix.
        assertEquals(asked + 3, translator.received.size)
        // None of the failures led to speech synthesis.
        assertTrue(of("synthesisStarted").isEmpty())

        assertEquals(false, initialize("en-US", "de-DE", region = ""))
        await("initialization error") { of("error").isNotEmpty() }
        // A failed initialize also emits an error event whose component is "Initialization".
        assertEquals(listOf("Initialization", "Azure服务初始化失败"), of("error").last().let { listOf(it["component"], it["error"]) })
    }

    @Test
    fun settingsChangeWhatStatusAndHealthReport() {
        fun languages() = health().let { listOf(it["currentLanguage"], it["targetLanguage"], it["recognizing"]) }
        assertEquals(true, initialize("fr-FR", "de-DE"))
        call("startContinuousTranslation")
        // Switching swaps the source and target languages while recognition keeps running.
        call("switchLanguages")
        assertEquals(listOf("de-DE", "fr-FR", true), languages())
        // Recognition goes on with the recognizer rebuilt for the new language.
        speak()
        await("translated after the switch") { of("translated").size == 1 }
        assertEquals("de-DE", of("recognized").single()["language"])
        // After the switch, German speech is recognised and translated into French.
        assertEquals("son de 600 ms à -9 dB", of("translated").single()["translatedText"])

        // Changing the recognition language alters only the current language; the target stays
        // fr-FR.
        call("changeRecognitionLanguage", mapOf("newLanguage" to "en-US"))
        assertEquals(listOf("en-US", "fr-FR", true), languages())
        call("setupMultiLanguageRecognition", mapOf("languages" to listOf("en-US", "ja-JP")))
        // updateConfiguration replaces both languages, as the next check shows.
        call("updateConfiguration", mapOf("newConfig" to mapOf("sourceLanguage" to "es-ES", "targetLanguage" to "ja-JP")))
        assertEquals(listOf("es-ES", "ja-JP", true), languages())
        speak()
        await("translated after the updates") { of("translated").size == 2 }
        // The second utterance is recognised as es-ES and translated into Japanese.
        assertEquals(listOf("es-ES", "音 の 600 ms で -9 dB"), listOf(of("recognized")[1]["language"], of("translated")[1]["translatedText"]))
        // The translation is spoken off the main thread; the status below is taken once it is done.
        await("spoken after the updates") { of("synthesisCompleted").size == 2 && (call("getServiceStatus") as Map<*, *>)["synthesizing"] == false }

        // Audio playback starts disabled. Enabling it is reported back and emits a stateChanged
        // event for AudioPlayback.
        assertEquals(false, call("isAudioPlaybackEnabled"))
        call("setAudioPlaybackEnabled", mapOf("enabled" to true))
        assertEquals(true, call("isAudioPlaybackEnabled"))
        assertEquals(true, of("stateChanged").last { it["component"] == "AudioPlayback" }["isActive"])
        call("setAudioOutputDevice", mapOf("device" to "SPEAKER"))
        // Choosing the SPEAKER device turns on the speakerphone in the platform AudioManager.
        assertTrue(controller.get().getSystemService(AudioManager::class.java)!!.isSpeakerphoneOn)

        call("pause")
        // Pausing stops recognition asynchronously, so it is awaited. The status check after
        // resume is immediate because resume restores recognition at once.
        await("paused") { (call("getServiceStatus") as Map<*, *>)["recognizing"] == false }
        call("resume")
        assertEquals(mapOf("initialized" to true, "recognizing" to true, "translating" to false, "synthesizing" to false), call("getServiceStatus"))
        call("dispose")
        // dispose clears all four status flags, and health then reports neither a recognizer nor a
        // translation service.
        assertEquals(mapOf("initialized" to false, "recognizing" to false, "translating" to false, "synthesizing" to false), call("getServiceStatus"))
        assertEquals(listOf(false, false), health().let { listOf(it["recognizer"], it["translationService"]) })
    }

    @Test
    fun synthesisSendsEscapedCleanTextAndSkipsBlankText() {
        assertEquals(true, initialize("en-US", "en-US"))
        // The input holds &, <, quotes, a double space, a URL and an emoji given as a surrogate
        // pair.
        val audio = call("synthesizeTextToAudio", mapOf("text" to "Tom & Jerry <3 \"yes\" 'no'  https://a.b/c \uD83D\uDC4B"))
        // The logged text keeps &, < and the quotes but drops the URL, the emoji and the spaces
        // before them, and it is spoken at volume 100.0.
        assertTrue(speech.log.toString(), "ssml \"Tom & Jerry <3 \"yes\" 'no'\" volume 100.0" in speech.log)
        // "Tom & Jerry <3 \"yes\" 'no'" has 25 characters, so 25 * 1280 PCM bytes come back.
        assertEquals(25 * 1280, pcm(audio))
        // Text that is only whitespace gives null and no audio.
        assertNull(call("synthesizeTextToAudio", mapOf("text" to " \n ")))
        assertTrue((call("getSupportedLanguages") as List<*>).containsAll(listOf("zh-CN", "en-US", "de-DE", "fr-FR", "ja-JP", "es-ES")))
    }

    @Test
    fun signsRequestsForTheRegionOverTheBytesSent() = runBlocking {
        // The client is driven directly, outside the channel, with region "cn-beijing".
        val client = VolcanoTranslationServiceImpl()
        client.initialize(TranslationConfiguration("ak", "sk", "cn-beijing", translator.url).toConfigMap())
        assertEquals("bonjour monde", client.translateText("你好 世界", "zh-CN", "fr-FR").translatedText)
        val sent = translator.received.single()
        assertEquals("translate.volcengineapi.com", sent.headers["host"])
        // The credential scope is the first eight characters of x-date, then the region,
        // "translate" and "request", and only host and x-date are signed.
        assertTrue(sent.headers["authorization"]!!.startsWith(
            "HMAC-SHA256 Credential=ak/${sent.headers["x-date"]!!.take(8)}/cn-beijing/translate/request, SignedHeaders=host;x-date, Signature="))
    }

    @Test
    fun theMainThreadGoesOnWhileATranslationIsSpoken() {
        assertEquals(true, initialize("en-US", "de-DE"))
        // Each synthesis now takes 2 s, so the audio event can only arrive well after
        // synthesisStarted.
        speech.synthesisDelayMs = 2000
        call("startContinuousTranslation")
        speak()
        await("synthesis started") { of("synthesisStarted").isNotEmpty() }
        // Seeing synthesisStarted without the audio event shows that events kept flowing while the
        // synthesis was still running.
        assertTrue("the main thread waited for the synthesis", of("synthesisAudioGenerated").isEmpty())
        await("translation spoken") { of("synthesisAudioGenerated").isNotEmpty() }
    }

    @Test
    fun switchingBackSpeaksWithTheTargetLanguagesVoice() {
        assertEquals(true, initialize("en-US", "de-DE"))
        call("switchLanguages")
        // Two switches bring the pair back to en-US → de-DE, so the German voice is chosen.
        call("switchLanguages")
        call("synthesizeTextToAudio", mapOf("text" to "Hallo"))
        assertTrue(speech.log.toString(), "voice de-DE-KatjaNeural" in speech.log)
    }
}
