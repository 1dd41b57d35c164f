package com.peltelin.ble_service

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.DartSide
import standin.Earbud
import standin.OpusHost

/** Earbud audio: the earbud's codec commands and its Opus audio decoded to PCM for Dart. */
@RunWith(RobolectricTestRunner::class)
class BleAudioTest {
    @After
    fun tearDown() {
        // The record files are held on BleService itself rather than on this test, so they are
        // closed here between tests.
        BleService.recordfile?.closeFile()
        BleService.recordfile1?.closeFile()
        EarbudApp.tearDown()
    }

    /**
     * These are set by start(). The unconnected test assigns app itself and never reads audio.
     */
    private lateinit var app: EarbudApp
    private lateinit var audio: DartSide.Events

    private fun start() {
        app = EarbudApp()
        audio = app.dart.listen("com.peltelin.ble_service/data_events")
        app.connect()
    }

    /**
     * A 640-byte frame is 20 ms of 16 kHz 16-bit mono (16 000 × 0.02 × 2). Filtering by size
     * separates these frames from other chunk sizes.
     */
    private fun pcm(size: Int) = audio.where("type", "audioData").map { it["data"] as ByteArray }.filter { it.size == size }
    /**
     * The codec statuses are listed in arrival order, so whole sequences such as listOf(0xA1, 0)
     * can be compared.
     */
    private fun codecReplies() = app.infos(BleConst.CMD_CONTROL_CODEC).map { it["codecStatus"] }
    private fun lastCommand() = app.earbud.commands.last().toList()

    @Test
    fun openDecoderBringsTheEarbudsToneToDartUntilCloseCodec() {
        start()
        assertEquals(true, app.call("openDecoder"))
        // The test waits for the decoder reply and at least 25 frames, which is 500 ms of audio.
        assertTrue(DartSide.waitFor(3000) { codecReplies() == listOf(0xA1) && pcm(640).size >= 25 })
        assertEquals(listOf(2, "已打开解码"), app.infos(5).single().let { listOf(it["channelMode"], it["statusDesc"]) })
        val frames = pcm(640) // 20 ms of 16 kHz mono each
        // In decoder mode every event on the channel is one of these frames.
        assertEquals(frames.size, audio.items.size)
        // The first two frames are left out, and the rest must measure 440 Hz to within 10 Hz.
        assertEquals(440.0, OpusHost.frequency(frames.drop(2).reduce(ByteArray::plus)).toDouble(), 10.0)

        assertEquals(true, app.call("closeCodec"))
        assertTrue(DartSide.waitFor(2000) { codecReplies() == listOf(0xA1, 0) })
        assertFalse(app.earbud.isStreaming)
        DartSide.run(200)
        val heard = audio.items.size
        DartSide.run(300)
        // After a 200 ms settle, no more audio arrives in the next 300 ms, so closing the codec
        // stopped the stream.
        assertEquals(heard, audio.items.size)
    }

    @Test
    fun a2dpDecoderSplitsTheTwoChannelStreamAndTheOtherCommandsAreSent() {
        start()
        assertEquals(true, app.call("openA2DPDecoder"))
        assertTrue(DartSide.waitFor(3000) { codecReplies() == listOf(0xA2) && pcm(640).size >= 25 })
        // Dart hears the right channel, 1.5 times the left's 440 Hz.
        assertEquals(660.0, OpusHost.frequency(pcm(640).drop(2).reduce(ByteArray::plus)).toDouble(), 10.0)

        assertEquals(true, app.call("closeCodec"))
        assertEquals(true, app.call("playA2DP"))
        assertTrue(DartSide.waitFor(2000) { app.infos(8).size == 1 })
        // playA2DP sends the request header with command 8, and the earbud answers with info 8.
        assertEquals(Earbud.frame(BleConst.APP_REQUEST_HEADER, 8).toList(), lastCommand())
        assertTrue(app.earbud.a2dpPlaying)

        assertEquals(true, app.call("openEncoder"))
        assertTrue(DartSide.waitFor(2000) { codecReplies() == listOf(0xA2, 0, 0xB1) })
        // The encoder command is AA 05 02 B1 02; the final byte is left out of the comparison.
        assertEquals(listOf(0xAA, 5, 2, 0xB1, 2), lastCommand().dropLast(1).map { it.toInt() and 0xFF })
        assertTrue(app.earbud.isStreaming)
        app.call("closeCodec")
        assertTrue(DartSide.waitFor(2000) { codecReplies().size == 4 })
    }

    @Test
    fun codecRepliesOpenAndCloseTheRawFilesAndNothingIsSentUnconnected() {
        app = EarbudApp()
        // Without a connection every call returns false and no command reaches the earbud.
        for (m in listOf("openDecoder", "openA2DPDecoder", "openEncoder", "closeCodec", "playA2DP")) assertEquals(m, false, app.call(m))
        assertTrue(app.earbud.commands.isEmpty())

        app.connect()
        app.call("openDecoder")
        DartSide.waitFor(3000) { app.earbud.packetsSent >= 25 }
        app.call("closeCodec")
        assertTrue(DartSide.waitFor(2000) { codecReplies() == listOf(0xA1, 0) })
        // The earbud's packets as they came, and the PCM decoded from them.
        val files = app.activity.getExternalFilesDir(null)!!.listFiles()!!.associateBy { it.name.substringBefore('_') }
        // Files are keyed by the part of their name before '_'; this one holds the raw packets as
        // they arrived.
        val packets = files.getValue("不拆分").readBytes()
        val loop = Earbud.tone(1, app.earbud.toneHz)
        val got = packets.toList().chunked(Earbud.PACKET_BYTES)
        val first = loop.indexOfFirst { it.toList() == got[0] } // the ones before the reply are not kept
        assertTrue(got.size >= 20 && first >= 0)
        // The kept packets must follow the looped tone in order from the first one found. With
        // first = 3 and a loop of 50 packets, got[47] must equal loop[0].
        assertEquals(List(got.size) { loop[(first + it) % loop.size].toList() }, got)
        val pcm = files.getValue("重新压缩").readBytes()
        // The recompressed file holds whole 640-byte frames of the same 440 Hz tone.
        assertEquals(0, pcm.size % 640)
        assertEquals(440.0, OpusHost.frequency(pcm).toDouble(), 10.0)
    }

    @Test
    fun a2dpDecoderHandsOnTheWholeTwoChannelPcmInChunks() {
        start()
        assertEquals(true, app.call("openA2DPDecoder"))
        assertTrue(DartSide.waitFor(3000) { pcm(640).size >= 10 })
        app.call("closeCodec")
        assertTrue(DartSide.waitFor(2000) { codecReplies() == listOf(0xA2, 0) })
        DartSide.run(200)
        // Each 20 ms two-channel frame is 1280 bytes: the right channel's 640, and all of it in 120-byte chunks.
        assertEquals(pcm(640).size * 1280 / 120, pcm(120).size)
    }
}
