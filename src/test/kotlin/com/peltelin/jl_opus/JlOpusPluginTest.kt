/*
 * Drives JlOpusPlugin from Dart through MainActivity's engine, decoding Opus made by OpusHost
 * either from a file or as a stream written in pieces. It checks the PCM produced and the file and
 * stream events. Each test starts a fresh activity, listens on the events channel and initialises
 * the decoder first, since decoding without a decoder is refused. Files are written in the
 * activity's files folder.
 */
package com.peltelin.jl_opus

import com.peltelin.ble_service.BleService
import com.peltelin.echomeet.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.DartSide
import standin.OpusHost
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JlOpusPluginTest {
    private lateinit var dart: DartSide
    private lateinit var events: DartSide.Events
    private lateinit var files: File

    @Before
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        files = activity.filesDir
        dart = DartSide(activity)
        events = dart.listen(EVENTS)
        assertEquals(DartSide.Reply(true), call("initOpusDecoder"))
    }

    @After
    fun tearDown() = BleService.cleanup()

    private fun call(method: String, args: Any? = null) = dart.call(CHANNEL, method, args)

    /**
     * Decodes into out.pcm in the files folder; passing a null inPath tests the argument check.
     */
    private fun decode(inPath: String?) = call("decodeOpusFile", mapOf("inPath" to inPath, "outPath" to "$files/out.pcm"))

    @Test
    fun decodesAnOpusFileOfAToneToPcmThatCarriesTheTone() {
        val opus = File(files, "tone.opus").apply { writeBytes(OpusHost.encode(OpusHost.tone(440, 1000))) }
        // One second of tone encodes to 2000 bytes: fifty 40-byte packets of 20 ms each.
        assertEquals(2000, opus.length())

        val reply = decode(opus.path)

        assertEquals(DartSide.Reply("$files/out.pcm"), reply)
        val pcm = File("$files/out.pcm").readBytes()
        // One second of 16 kHz, 16-bit mono PCM is 16000 × 2 = 32000 bytes.
        assertEquals(32000, pcm.size)
        assertEquals(440.0, OpusHost.frequency(pcm).toDouble(), 10.0)
        assertEquals(listOf("onStart", "onComplete"), events.where("type", "file").map { it["event"] })
        assertEquals("$files/out.pcm", events.where("event", "onComplete").single()["filePath"])
    }

    @Test
    fun decodesAStreamOfPacketsWrittenInPiecesUntilStopped() {
        val packets = OpusHost.encode(OpusHost.tone(440, 200))
        assertEquals(DartSide.Reply(true), call("startDecodeStream"))

        // 10 packets of 40 bytes written as 25 + 175 + 200 bytes: a packet is decoded once complete.
        for (piece in listOf(0 until 25, 25 until 200, 200 until 400))
            assertEquals(DartSide.Reply(true), call("writeAudioStream", mapOf("data" to packets.sliceArray(piece))))
        assertEquals(DartSide.Reply(true), call("isDecoding"))

        val frames = events.where("event", "onDecodeStream").map { it["data"] as ByteArray }
        // Each complete 40-byte packet yields one 640-byte frame, which is 20 ms of 16-bit samples
        // at 16 kHz.
        assertEquals(List(10) { 640 }, frames.map { it.size })
        assertEquals(440.0, OpusHost.frequency(frames.reduce(ByteArray::plus)).toDouble(), 20.0)
        assertEquals(DartSide.Reply(true), call("stopDecodeStream"))
        assertEquals(DartSide.Reply(false), call("isDecoding"))
        // Stream events are kept apart from file events, with one onStart and one onComplete per
        // started stream.
        assertEquals(listOf("onStart", "onComplete"), events.where("type", "stream").map { it["event"] })

        // dispose stops a running stream and releases the decoder: writes are refused afterwards.
        call("startDecodeStream")
        assertEquals(DartSide.Reply(true), call("dispose"))
        assertEquals(DartSide.Reply(false), call("isDecoding"))
        assertEquals("NOT_DECODING", call("writeAudioStream", mapOf("data" to packets)).errorCode)
    }

    @Test
    fun badArgumentsFilesAndCallsOutOfTurnGetTheirErrors() {
        assertEquals("INVALID_ARGS", decode(null).errorCode)
        assertEquals("FILE_NOT_FOUND", decode("$files/none.opus").errorCode)
        // 100 ms is five packets, or 200 bytes. Cutting the file to 190 bytes leaves the last
        // packet short, and the plugin answers with DECODE_ERROR and an onError file event.
        val truncated = File(files, "cut.opus").apply { writeBytes(OpusHost.encode(OpusHost.tone(440, 100)).copyOf(190)) }
        assertEquals("DECODE_ERROR", decode(truncated.path).errorCode)
        assertEquals("onError", events.where("type", "file").last()["event"])

        assertEquals("NOT_DECODING", call("writeAudioStream", mapOf("data" to ByteArray(40))).errorCode)
        // Stopping with no stream running answers false and sends no stream event.
        assertEquals(DartSide.Reply(false), call("stopDecodeStream"))
        assertTrue(events.where("type", "stream").isEmpty())

        // A stream error after the start was answered comes as an event only: the call had its reply.
        assertEquals(DartSide.Reply(true), call("startDecodeStream", mapOf("hasHeader" to true)))
        assertEquals(DartSide.Reply(true), call("writeAudioStream", mapOf("data" to ByteArray(2))))
        assertEquals("onError", events.where("type", "stream").last()["event"])

        // Without a decoder (after dispose) decoding is refused rather than left unanswered.
        call("dispose")
        assertEquals("NOT_INITIALIZED", decode(truncated.path).errorCode)
        assertEquals("NOT_INITIALIZED", call("startDecodeStream").errorCode)
    }

    private companion object {
        /**
         * The plugin answers method calls on CHANNEL and sends its events on EVENTS.
         */
        const val CHANNEL = "com.peltelin.jl_opus"
        const val EVENTS = "com.peltelin.jl_opus/events"
    }
}
