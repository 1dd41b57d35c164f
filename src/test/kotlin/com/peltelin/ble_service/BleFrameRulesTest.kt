/*
 * Feeds hand-built reply and report frames from the simulated earbud into a connected BleService.
 * It checks which frames become deviceInfo events and how their payloads are read, then checks
 * that commands go out one at a time. Earbud.frame builds a well-formed frame, and the test
 * corrupts copies of it to cover bad checksums and bad lengths.
 */
package com.peltelin.ble_service

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.DartSide
import standin.Earbud

/** The rules BleService applies to the earbud's 0xBB replies and 0xCC reports, and its command gate. */
@RunWith(RobolectricTestRunner::class)
class BleFrameRulesTest {
    @After
    fun tearDown() = EarbudApp.tearDown()

    /**
     * Turns Int literals into bytes so that values above 0x7F can be written as plain numbers.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    private val reply = BleConst.DEVICE_RESPONSE_HEADER
    private val report = BleConst.DEVICE_NOTIFY_HEADER

    @Test
    fun framesWithBadCrcOrLengthAreDroppedAndTheRestDecoded() {
        val app = EarbudApp()
        app.connect()
        val good = Earbud.frame(reply, 1, bytes(1, 2))
        val frames = listOf(
            good.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() }, // bad CRC
            good + good.last(),                                               // one byte too many
            Earbud.frame(report, 4, bytes(10, 10, 10)).also { it[3] = 11 },  // report with bad CRC
            Earbud.frame(report, 4, bytes(10, 10)) + 0,                      // report, bad length
            Earbud.frame(reply, 2),                                          // the 4-byte failure reply
            Earbud.frame(reply, 1, bytes(0xFF, 0xFF, 1, 0xFF)),               // leading 0xFF skipped only
            Earbud.frame(reply, 1, bytes(0xFF, 0xFF)),
            Earbud.frame(reply, 4, bytes(0xE4, 0x64, 0x80)))                 // bit 7 is charging
        for (frame in frames) app.earbud.send(frame)
        assertTrue(DartSide.waitFor(2000) { app.events("deviceInfo").size == 4 })
        // The extra 50 ms gives any dropped frame time to surface as a stray event before the list
        // is read.
        DartSide.run(50)
        val infos = app.events("deviceInfo")
        // Of the eight frames only the last four pass the checks, giving events for commands 2, 1,
        // 1 and 4; the 4-byte reply to command 2 reports success false.
        assertEquals(listOf(2, 1, 1, 4), infos.map { it["result"] })
        assertEquals(listOf(false, 2), listOf(infos[0]["success"], infos[0]["command"]))
        // The bytes FF FF 01 FF lose only their two leading FF and read as 1.255. FF FF alone
        // leaves nothing, which gives an empty version.
        assertEquals(listOf("1.255", ""), listOf(infos[1]["version"], infos[2]["version"]))
        // 0xE4 is 0x80 plus 100, so the left earbud is at 100 and charging. 0x64 is 100 and not
        // charging. 0x80 alone means the case is at 0 and charging.
        assertEquals(listOf(100, true, 100, false, 0, true), listOf("leftEarBattery", "leftEarCharging",
            "rightEarBattery", "rightEarCharging", "caseBattery", "caseCharging").map { infos[3][it] })
    }

    @Test
    fun aSecondCommandWaitsForTheFirstReplyOrTheTimeout() {
        val app = EarbudApp()
        app.connect()
        app.earbud.replyDelayMs = 300
        assertEquals(true, app.call("getDeviceVersion"))
        assertEquals(true, app.call("getProductId")) // queued
        assertEquals(1, app.earbud.commands.size)
        // The queued second command reaches the earbud only after the first reply, about 300 ms
        // later.
        assertTrue(DartSide.waitFor(2000) { app.earbud.commands.size == 2 })
        assertEquals(listOf(1), app.events("deviceInfo").map { it["result"] })

        app.earbud.replyDelayMs = 5
        for (fault in listOf(Earbud.Fault.SILENT, Earbud.Fault.CRC)) {
            DartSide.waitFor(2000) { app.infos(2).isNotEmpty() }
            val sent = app.earbud.commands.size
            app.earbud.breakNextReply(fault)
            app.call("getBatteryInfo")
            app.call("getDeviceVersion")
            // For 700 ms after the battery reply is lost or corrupted, the next command is still
            // held. It goes out within the following second, once the gate stops waiting.
            DartSide.run(700)
            assertEquals(fault.name, sent + 1, app.earbud.commands.size)
            assertTrue(fault.name, DartSide.waitFor(1000) { app.earbud.commands.size == sent + 2 })
        }
        DartSide.run(50)
        // The results are version, productId and the two later versions; the two broken battery
        // replies never become events.
        assertEquals(listOf(1, 2, 1, 1), app.events("deviceInfo").map { it["result"] })
    }
}
