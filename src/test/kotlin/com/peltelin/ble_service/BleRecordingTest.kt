/*
 * Records the simulated earbud's audio through BleService and BleRecord, started either by Dart
 * calls or by the earbud's own record reports. It checks the bleRecord status events, the earbud's
 * codec status and the saved WAV files. Before each test, BleRecord's single instance is cleared
 * by reflection and a fresh connected EarbudApp is built, so each test's files go to that app's
 * own folder. tearDown closes both record files before the shared BleService cleanup. wavFrames
 * reads each saved file back, checks its header and tone, and counts its frames.
 */
package com.peltelin.ble_service

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.DartSide
import standin.OpusHost
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Meeting recordings of the earbud's audio, from Dart and from the earbud's own reports. */
@RunWith(RobolectricTestRunner::class)
class BleRecordingTest {
    private lateinit var app: EarbudApp

    @Before
    fun start() {
        // BleRecord is one per process; each test's app gets its own, with its own files folder.
        BleRecord::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        app = EarbudApp()
        app.connect()
    }

    @After
    fun tearDown() {
        // Both record files are closed here because a failing test can stop while a recording is
        // still open.
        BleService.recordfile?.closeFile()
        BleService.recordfile1?.closeFile()
        EarbudApp.tearDown()
    }

    /**
     * Collects the values of one key across the bleRecord events, skipping events that lack it.
     */
    private fun records(key: String) = app.events("bleRecord").filter { key in it }.map { it[key] }
    private fun folder(name: String) = File(app.activity.filesDir, name).listFiles()?.map { it.name }.orEmpty()
    /**
     * Waits until the seconds tick reaches the given value, allowing 3 s beyond the nominal time.
     */
    private fun recordUntil(seconds: Int) = assertTrue(DartSide.waitFor(seconds * 1000L + 3000) { seconds in records("seconds") })

    /** Checks the 44-byte header of a 16 kHz mono 16-bit WAV and that it holds the tone; its 20 ms frames. */
    private fun wavFrames(file: File): Int {
        val wav = file.readBytes()
        val n = wav.size - 44
        // The expected header for n data bytes: RIFF size n + 36, format 1, one channel, 16000 Hz,
        // 32000 bytes per second, and blocks of 2 bytes at 16 bits.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(n + 36)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(n).array()
        assertEquals(header.toList(), wav.copyOf(44).toList())
        assertEquals(440.0, OpusHost.frequency(wav.copyOfRange(44, wav.size)).toDouble(), 10.0)
        // 20 ms at 16000 Hz is 320 samples of 2 bytes, so a frame is 640 bytes; 64000 data bytes
        // give 100 frames.
        return n / 640
    }

    @Test
    fun toggleRecordingRecordsTheEarbudAndSaveKeepsItUnderTheNewName() {
        assertEquals(true, app.call("toggleRecording"))
        assertEquals(listOf(true), records("isRecording"))
        assertEquals(listOf("RUNNING"), records("timerStatus"))
        val name = app.call("getFileName") as String
        assertTrue(name, name.matches(Regex("liveRecording_\\d{8}_\\d{6}")))
        recordUntil(2)
        // While recording, the earbud's codec status is 0xB1; saving returns it to 0 and stops the
        // stream.
        assertEquals(0xB1, app.earbud.codecStatus)

        assertEquals(true, app.call("setNewName", mapOf("name" to "standup")))
        assertEquals(true, app.call("saveRecording"))
        assertEquals(listOf(true, false), records("isRecording"))
        assertEquals("STOPPED", records("timerStatus").last())
        // After saving, getFileName answers the bare liveRecording prefix.
        assertEquals("liveRecording", app.call("getFileName"))
        assertEquals(listOf("standup.wav"), folder("MeetingAudio"))
        assertTrue(DartSide.waitFor(2000) { app.earbud.codecStatus == 0 && !app.earbud.isStreaming })
        val frames = wavFrames(File(app.activity.filesDir, "MeetingAudio/standup.wav"))
        // The file holds between packetsSent minus 5 and packetsSent frames.
        assertTrue("$frames of ${app.earbud.packetsSent}", frames in app.earbud.packetsSent - 5..app.earbud.packetsSent)
    }

    @Test
    fun secondTogglePausesTimeAndAudioAndThirdResumes() {
        val begin = System.currentTimeMillis()
        app.call("toggleRecording")
        recordUntil(1)
        app.call("toggleRecording")
        assertEquals(listOf("RUNNING", "PAUSED"), records("timerStatus"))
        assertTrue(DartSide.waitFor(2000) { app.earbud.codecStatus == 0 })
        val ticks = records("seconds").size
        DartSide.run(1500)
        // No seconds ticks arrive during 1.5 s of pause.
        assertEquals(ticks, records("seconds").size)

        app.call("toggleRecording")
        assertEquals(listOf("RUNNING", "PAUSED", "RUNNING"), records("timerStatus"))
        recordUntil(2)
        // Every tick after resuming is at least 1, so the count carries over the pause rather than
        // restarting.
        assertTrue(records("seconds").drop(ticks).all { it as Int >= 1 })
        assertEquals(0xB1, app.earbud.codecStatus)
        app.call("setNewName", mapOf("name" to "paused"))
        app.call("saveRecording")
        val ms = 20 * wavFrames(File(app.activity.filesDir, "MeetingAudio/paused.wav"))
        // The audio must last more than 1.5 s yet fall over 1.2 s short of the wall time, so the
        // paused span is not in the file.
        assertTrue("$ms", ms > 1500 && ms < System.currentTimeMillis() - begin - 1200)
    }

    @Test
    fun aMarkedRecordingMovesToDestAudio() {
        app.call("toggleRecording")
        assertEquals(true, app.call("toggleMarked"))
        assertEquals(listOf(true), records("isMarked"))
        recordUntil(1)
        app.call("setNewName", mapOf("name" to "marked"))
        app.call("saveRecording")
        assertEquals(listOf(true, false), records("isMarked"))
        // A marked recording is saved to DestAudio, which leaves MeetingAudio empty.
        assertEquals(emptyList<String>(), folder("MeetingAudio"))
        assertEquals(listOf("marked.wav"), folder("DestAudio"))
        wavFrames(File(app.activity.filesDir, "DestAudio/marked.wav"))
    }

    @Test
    fun theEarbudsRecordReportsStartAndSaveARecording() {
        assertEquals(true, app.call("saveRecording")) // nothing recorded: nothing saved
        assertFalse(File(app.activity.filesDir, "MeetingAudio").exists())

        app.earbud.notifyRecordStart()
        assertTrue(DartSide.waitFor(2000) { records("isRecording") == listOf(true) })
        val name = app.call("getFileName")
        recordUntil(1)
        app.earbud.notifyRecordPause() // only logged
        app.earbud.notifyRecordStop()
        assertTrue(DartSide.waitFor(3000) { records("isRecording") == listOf(true, false) })
        assertEquals(listOf("RUNNING", "STOPPED"), records("timerStatus").drop(1))
        // The earbud's stop report saves the recording under its generated name, in MeetingAudio.
        assertEquals(listOf("$name.wav"), folder("MeetingAudio"))
        wavFrames(File(app.activity.filesDir, "MeetingAudio/$name.wav"))
    }

    @Test
    fun aMarkedRecordingNotRenamedMovesToDestAudioUnderItsName() {
        app.call("toggleRecording")
        app.call("toggleMarked")
        val name = app.call("getFileName")
        recordUntil(1)
        app.call("saveRecording")
        assertEquals(emptyList<String>(), folder("MeetingAudio"))
        // A marked recording that was not renamed keeps its generated name in DestAudio.
        assertEquals(listOf("$name.wav"), folder("DestAudio"))
    }
}
