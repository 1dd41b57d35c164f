/*
 * Robolectric tests that drive AzureSpeechPlugin through a real MainActivity's engine. They call
 * it by channel and method name as Dart would and read back the events it sends. SpeechHost
 * supplies the network state, the microphone audio and the speech service, whose url is passed
 * where a region or resource is expected; SpeechService builds the PCM the tests feed in. Each
 * test gets a fresh activity and service, and afterwards destroys the activity, stops the host and
 * clears the shadow microphone source. A few tests call SimpleAudioReceiver, RecordFile or
 * AzureTtsHelper directly.
 */
package com.peltelin.azure_speech

import android.media.AudioRecord
import com.peltelin.azure_speech.tools.SimpleAudioReceiver
import com.peltelin.echomeet.MainActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import standin.DartSide
import standin.SpeechHost
import standin.SpeechService
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class AzureSpeechPluginTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = DartSide(controller.get())
    /**
     * Subscribed before any test body runs, so events from initialization onward, such as the TTS
     * warm-up, are collected.
     */
    private val events = dart.listen("com.peltelin.azure_speech/events")
    private lateinit var url: String

    @Before
    fun setUp() {
        SpeechHost.network(controller.get(), true)
        url = SpeechHost.service().url
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        SpeechHost.stop()
        ShadowAudioRecord.clearSource()
    }

    private fun call(method: String, args: Map<String, Any?>? = null) = dart.call("com.peltelin.azure_speech", method, args).value
    /**
     * Filtering on source as well as type keeps an asr "error" apart from a translation "error",
     * for example.
     */
    private fun of(source: String, type: String) = events.where("type", type).filter { it["source"] == source }
    private fun texts(type: String) = of("asr", type).map { it["text"] }
    /**
     * Each wait is bounded at 15 s, so a missing event fails with the given message instead of
     * hanging.
     */
    private fun await(what: String, condition: () -> Boolean) = assertTrue(what, DartSide.waitFor(15_000, condition))
    private fun startRecognition(source: String) {
        assertEquals(true, call("asr.initialize", mapOf("subscriptionKey" to "key", "region" to url,
            "supportedLanguages" to listOf("en-US"), "audioSourceType" to source)))
        assertEquals(true, call("asr.setupEventListeners"))
        assertEquals(true, call("asr.startContinuousRecognition", mapOf("audioSourceType" to source)))
    }
    /**
     * Pushes PCM in 3200-byte pieces, 100 ms each at the 32 bytes per millisecond that 1280 bytes
     * per 40 ms gives. Every push must reply true, which needs an audio stream.
     */
    private fun push(pcm: ByteArray) = pcm.asList().chunked(3200).forEach {
        assertEquals(true, call("asr.saveAudioDataTo", mapOf("buffer" to it.toByteArray())))
    }

    @Test
    fun recognisesMicrophoneAndPushedAudio() {
        // Segments are (milliseconds, amplitude). The 400 ms at amplitude 0.0 between the other
        // two is what the test expects to split them into two results.
        SpeechHost.microphone(SpeechService.sound(listOf(600 to 0.5, 400 to 0.0, 900 to 0.25)))
        startRecognition("MICROPHONE")
        await("two results") { texts("result").size == 2 }
        assertEquals(listOf("sound of 600 ms at -9 dB", "sound of 900 ms at -15 dB"), texts("result"))
        // Partial texts for 300 ms of the first segment and 600 ms of the second must be among the
        // recognizing events.
        assertTrue(texts("recognizing").containsAll(listOf("sound of 300 ms at -9 dB", "sound of 600 ms at -15 dB")))
        assertEquals("en-US", of("asr", "result")[0]["language"])
        assertEquals(true, call("asr.stopContinuousRecognition"))

        // The restart with EXTERNAL keeps adding to the same event list, so its result is at index
        // 2.
        startRecognition("EXTERNAL")
        push(SpeechService.sound(listOf(500 to 0.125, 400 to 0.0)))
        await("third result") { texts("result").size == 3 }
        assertEquals("sound of 500 ms at -21 dB", texts("result")[2])
        assertEquals(true, call("asr.stopContinuousRecognition"))
        await("session stop") { of("asr", "sessionStopped").isNotEmpty() }
    }

    @Test
    fun recordsPushedAudioToAWavFileThenMovesAndRenamesIt() {
        val dir = controller.get().filesDir
        val first = SpeechService.sound(listOf(300 to 0.5))
        val second = SpeechService.sound(listOf(200 to 0.25))
        fun written() = of("asr", "audioData").sumOf { (it["data"] as ByteArray).size }
        // No asr.initialize comes first: recording and its audioData events are expected to work
        // on recognition that was never set up.
        call("asr.enableRecord", mapOf("filePath" to "$dir/rec/a.wav", "audioDataCallback" to true))
        push(first)
        // written() totals the bytes in audioData events, so each wait ends once every pushed byte
        // has reached the callback.
        await("first part written") { written() == first.size }
        // Pausing and resuming with nothing pushed in between must neither add nor drop bytes, as
        // the data size check below shows.
        call("asr.pauseRecord")
        call("asr.resumeRecord")
        push(second)
        await("second part written") { written() == first.size + second.size }
        call("asr.stopRecord", mapOf("isSave" to true))

        val wav = File(dir, "rec/a.wav").readBytes()
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        // A 44-byte WAV header is expected: RIFF size at offset 4 equals the file size minus 8,
        // the sample rate at 24 is 16000, the data size at 40 counts both parts, and the PCM
        // follows from 44 unchanged. If the parts total 16000 bytes, the file is 16044 bytes and
        // offset 4 holds 16036.
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals("WAVE", String(wav, 8, 4))
        assertEquals(16000, header.getInt(24))
        assertEquals(wav.size - 8, header.getInt(4))
        assertEquals(first.size + second.size, header.getInt(40))
        assertArrayEquals(first + second, wav.copyOfRange(44, wav.size))

        // moveFile must create the kept directory, and renameFile must keep the extension: a.wav
        // renamed to meeting becomes meeting.wav.
        assertEquals(true, call("asr.moveFile", mapOf("sourcePath" to "$dir/rec/a.wav", "destPath" to "$dir/kept/a.wav")))
        assertEquals(true, call("asr.renameFile", mapOf("filePath" to "$dir/kept/a.wav", "newName" to "meeting")))
        assertFalse(File(dir, "rec/a.wav").exists())
        assertArrayEquals(wav, File(dir, "kept/meeting.wav").readBytes())
    }

    @Test
    fun speaksTextOnceInPiecesAndThroughTheAppPlayer() {
        // The service answers 40 ms of 16 kHz PCM (1280 bytes) a character of the SSML's text.
        fun pcm(event: Map<String, Any?>) = (event["data"] as ByteArray).let { it.size - String(it, Charsets.ISO_8859_1).indexOf("data") - 8 }
        // Adds pcm() over audioData events and closes a total at each SYNTHESIS_COMPLETED, giving
        // one byte count per synthesis. pcm() skips the WAV header: ISO-8859-1 maps each byte to
        // one char, so the index of "data" is a byte offset, and 8 more bytes cover the tag and
        // its size.
        fun spoken(): List<Int> {
            var sum = 0
            return events.items.toList().filterIsInstance<Map<String, Any?>>().filter { it["source"] == "tts" }.mapNotNull {
                if (it["type"] == "audioData") sum += pcm(it)
                if (it["type"] == "SYNTHESIS_COMPLETED") sum.also { sum = 0 } else null
            }
        }
        assertEquals(true, call("tts.initialize", mapOf("ttsAppId" to "", "ttsAppToken" to "key", "ttsResource" to url)))
        // Initialization produces a warm-up synthesis of 1280 bytes before any speak call.
        await("warm-up spoken") { spoken().size == 1 }
        assertEquals(listOf(1280), spoken())

        assertEquals(true, call("tts.speakOnce", mapOf("text" to "Hello there")))
        await("spoken") { spoken().size == 2 }
        // Hello there has 11 characters, so 11 × 1280 = 14080 bytes.
        assertEquals(11 * 1280, spoken()[1])
        assertEquals(2, of("tts", "SYNTHESIS_STARTED").size)

        assertEquals(true, call("tts.speakStream", mapOf("text" to "One, two")))
        DartSide.run(200)
        assertEquals(true, call("tts.speakStream", mapOf("text" to " three")))
        assertEquals(true, call("tts.flushStream"))
        await("pieces spoken") { spoken().size == 4 }
        // The two streamed pieces and the flush are expected to give two syntheses of 4 and 9
        // characters, 5120 and 11520 bytes.
        assertEquals(listOf(4 * 1280, 9 * 1280), spoken().drop(2))

        var played = 0
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data.size }
        // With the internal player off, the audio is expected at the AudioTrack: the 3 characters
        // of Bye make 3840 bytes.
        call("tts.setUseInternalPlayer", mapOf("useInternalPlayer" to false))
        assertEquals(true, call("tts.speakOnce", mapOf("text" to "Bye")))
        await("played") { played == 3 * 1280 }
        assertEquals(true, call("tts.release"))
    }

    @Test
    fun refusesWithoutKeyNetworkOrInitialisationAndSendsCleanText() {
        assertEquals(false, call("asr.initialize", mapOf("subscriptionKey" to "", "region" to url)))

        SpeechHost.network(controller.get(), false)
        assertEquals(true, call("asr.initialize", mapOf("subscriptionKey" to "key", "region" to url)))
        assertEquals(true, call("asr.setupEventListeners"))
        // With the network off, initialize still replies true, but starting recognition replies
        // false and an error event with code 1000 follows.
        assertEquals(false, call("asr.startContinuousRecognition"))
        await("network error") { of("asr", "error").isNotEmpty() }
        assertEquals(1000, of("asr", "error")[0]["code"])

        // This test never calls tts.initialize, so speakOnce replies false and sends an ERROR
        // event whose errorCode is NOT_INITIALIZED.
        assertEquals(false, call("tts.speakOnce", mapOf("text" to "early")))
        await("error event") { of("tts", "ERROR").isNotEmpty() }
        assertEquals("NOT_INITIALIZED", of("tts", "ERROR")[0]["errorCode"])

        // cleanTextForTTS is expected to drop the punctuation and the URL and collapse the double
        // space.
        assertEquals("Hello world and more", AzureTtsHelper(controller.get()).cleanTextForTTS("Hello, world!  and more https://a.b/c"))
    }

    @Test
    fun stopsRecognitionThatNeverStarted() {
        assertEquals(true, call("asr.initialize", mapOf("subscriptionKey" to "key", "region" to url)))
        // Stopping before any start must still reply true.
        assertEquals(true, call("asr.stopContinuousRecognition"))
    }

    @Test
    fun releasesTheRecorderOfAnEarlierMicrophoneCapture() {
        val receiver = SimpleAudioReceiver(controller.get())
        receiver.initAudioRecord()
        receiver.startAudioRecord(SimpleAudioReceiver.AudioSourceType.MICROPHONE, null)
        val first = receiver.audioRecord!!
        // Starting again after stopping capture must release the first AudioRecord, which then
        // reads STATE_UNINITIALIZED.
        receiver.stopMicrophoneCapture()
        receiver.startAudioRecord(SimpleAudioReceiver.AudioSourceType.MICROPHONE, null)
        assertEquals(AudioRecord.STATE_UNINITIALIZED, first.state)
        receiver.releaseAudioResources()
    }

    @Test
    fun speaksThroughTheAppPlayerChosenBeforeInitialisation() {
        var played = 0
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data.size }
        call("tts.setUseInternalPlayer", mapOf("useInternalPlayer" to false))
        assertEquals(true, call("tts.initialize", mapOf("ttsAppId" to "", "ttsAppToken" to "key", "ttsResource" to url)))
        assertEquals(true, call("tts.speakOnce", mapOf("text" to "Bye")))
        // Using >= allows more than the 3840 bytes of Bye, such as the warm-up's, because here the
        // player is chosen before initialization.
        await("played") { played >= 3 * 1280 }
    }

    @Test
    fun recordsStereoToTheMainFileAndEachChannelToItsOwn() {
        val dir = controller.get().filesDir
        val left = SpeechService.tone(500, 440.0, 0.5)
        val right = SpeechService.tone(500, 660.0, 0.25)
        // Interleaves two mono 16-bit tones into 4-byte stereo frames: bytes 0-1 of a frame come
        // from left and bytes 2-3 from right, and it / 4 * 2 + it % 2 picks the matching byte of
        // the same sample. For example, it = 6 gives right[2], the first byte of right's second
        // sample.
        val stereo = ByteArray(left.size * 2) { (if (it % 4 < 2) left else right)[it / 4 * 2 + it % 2] }
        val record = com.peltelin.azure_speech.tools.RecordFile()
        record.setAudioConfig(16000, 2)
        record.creatingFiles("$dir/stereo/a.wav")
        stereo.asList().chunked(3200).forEach { record.saveAudioDataToWav(it.toByteArray()) }
        // closeFile(true) must write a.wav with the interleaved data, plus a_left.wav and
        // a_right.wav with one channel each, and each header's data size at offset 40 must match
        // its PCM.
        assertTrue(record.closeFile(true))
        for ((name, pcm) in listOf("a" to stereo, "a_left" to left, "a_right" to right)) {
            val wav = File(dir, "stereo/$name.wav").readBytes()
            assertEquals(name, pcm.size, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(40))
            assertArrayEquals(name, pcm, wav.copyOfRange(44, wav.size))
        }
    }
}
