/*
 * Drives BleService through EarbudApp's Dart method channel against a simulated earbud, then
 * checks the replies, the status events and the earbud's own state. Each test builds a fresh
 * EarbudApp and connects through BleService's shared state, so tearDown disconnects and resets it.
 * The wake word test adds a second BleService.Callback beside the plugin's and keeps it in a field
 * so that tearDown can remove it. Replies and events arrive asynchronously, so the checks poll
 * with DartSide.waitFor.
 */
package com.peltelin.ble_service

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.DartSide
import standin.Earbud

/** Scan, connection state, device info and the wake word, from Dart. */
@RunWith(RobolectricTestRunner::class)
class BleEarbudTest {
    @After
    fun tearDown() {
        // BleService keeps its callbacks beyond a single test, so the extra listener from the wake
        // word test is dropped here, before the shared cleanup.
        other?.let { BleService.removeCallback(it) }
        EarbudApp.tearDown()
    }

    @Test
    fun scanFindsTheEarbudByShortAndFullUuid() {
        val app = EarbudApp()
        assertEquals(true, app.call("startScan", mapOf("uuids" to listOf("abc0"))))
        assertEquals(true, app.call("stopScan"))
        // The first stopScan answers true after a started scan, and the second answers false.
        assertEquals(false, app.call("stopScan"))

        app.earbud.advertise()
        val named = { app.events("scanResult").count { (it["devices"] as List<*>).any { d ->
            (d as Map<*, *>)["name"] == app.earbud.name && d["id"] == app.earbud.address } } }
        // Each list must find the advertising earbud. One is the short form alone; the other puts
        // two entries of neither short nor full length beside the full primary service UUID.
        for (uuids in listOf(listOf("abc0"), listOf("12345", "z".repeat(36), BleConst.PRIMARY_SERVICE_UUID.toString()))) {
            val before = named()
            assertEquals(true, app.call("startScan", mapOf("uuids" to uuids)))
            assertTrue(uuids.toString(), DartSide.waitFor(2000) { named() > before })
            assertEquals(false, app.call("stopScan")) // the earbud's result ended the scan
        }

        // The hex field is the earbud's raw advertisement record, so both lookups return what the
        // scan saw, and an address that was never scanned gives null.
        val hex = Earbud.hex(app.earbud.scanResult().scanRecord!!.bytes)
        val device = mapOf("name" to app.earbud.name, "address" to app.earbud.address, "hex" to hex)
        assertEquals(listOf(device), app.call("getDeviceList", mapOf("deviceName" to app.earbud.name)))
        assertEquals(device, app.call("getDeviceInfo", mapOf("address" to app.earbud.address)))
        assertNull(app.call("getDeviceInfo", mapOf("address" to "00:11:22:33:44:55")))
    }

    @Test
    fun connectAndDisconnectReportTheirStates() {
        val app = EarbudApp()
        app.connect()
        assertEquals(true, app.call("isConnected"))
        assertEquals(true, app.call("isBleConnected"))
        assertEquals(true, app.call("verifyDeviceCanPair"))
        app.call("disconnect")
        assertTrue(DartSide.waitFor(2000) { app.events("connectionStateChanged").lastOrNull()?.get("state") == 0 })
        assertEquals(false, app.call("isConnected"))
        // Connecting reports 1 then 2, and disconnecting reports 3 then 0, each with its name in
        // stateStr and nothing in between.
        assertEquals(listOf(1, 2, 3, 0), app.events("connectionStateChanged").map { it["state"] })
        assertEquals(listOf("Connecting", "Connected", "Disconnecting", "Disconnected"),
            app.events("connectionStateChanged").map { it["stateStr"] })
        assertFalse(app.earbud.isConnected)
    }

    @Test
    fun deviceInfoCarriesTheEarbudsState() {
        val app = EarbudApp()
        assertEquals(false, app.call("getDeviceVersion")) // not connected: nothing is sent
        app.earbud.apply { version = "2.1.9"; productId = 0xA002; leftBattery = 90; leftCharging = true
            rightBattery = 85; rightCharging = false; caseBattery = 40; caseCharging = false }
        app.connect()
        for (method in listOf("getDeviceVersion", "getProductId", "getBatteryInfo")) assertEquals(true, app.call(method))
        assertTrue(DartSide.waitFor(3000) { app.events("deviceInfo").size == 3 })
        assertEquals("2.1.9", app.infos(1).single()["version"])
        // productId 0xA002 comes back as its high and low bytes joined by a dot: 0xA0 is 160 and
        // 0x02 is 2, giving 160.2.
        assertEquals("160.2", app.infos(2).single()["productId"])
        val battery = mapOf("leftEarBattery" to 90, "leftEarCharging" to true, "rightEarBattery" to 85,
            "rightEarCharging" to false, "caseBattery" to 40, "caseCharging" to false, "batteryLevel" to 90)
        assertEquals(battery, app.infos(4).single().filterKeys { it in battery })

        // A battery report the earbud sends unasked arrives as a second info of type 4, marked
        // isNotification and carrying the changed values.
        app.earbud.notifyBattery(left = 30, caseCharging = true)
        assertTrue(DartSide.waitFor(2000) { app.infos(4).size == 2 })
        val report = app.infos(4).last()
        assertEquals(listOf(true, 30, true), listOf(report["isNotification"], report["leftEarBattery"], report["caseCharging"]))
    }

    @Test
    fun wakeWordReachesEveryoneOrOnlyThePlugin() {
        val app = EarbudApp()
        var heard = 0
        BleService.addCallback(object : BleService.Callback {
            override fun onScanResult(devices: List<Map<String, Any>>) {}
            override fun onConnectionStateChanged(state: Int) {}
            override fun onAudioDataReceived(data: ByteArray) {}
            override fun onLeftAudioDataReceived(data: ByteArray) {}
            override fun onWakeupSignalReceived() { heard++ }
            override fun onDeviceInfoReceived(infoType: Int, infoData: Map<String, Any>) {}
        }.also { other = it })
        app.connect()
        app.earbud.notifyWakeup()
        assertTrue(DartSide.waitFor(2000) { app.events("wakeup").size == 1 })
        assertEquals(1, heard)

        // With wakeup off, the Dart wakeup event still arrives but the extra callback's count
        // stays at 1.
        app.call("setWakeup", mapOf("wakeup" to false))
        app.earbud.notifyWakeup()
        assertTrue(DartSide.waitFor(2000) { app.events("wakeup").size == 2 })
        assertEquals(1, heard)
    }

    /**
     * Holds the test's own callback so that tearDown can remove it even when an assertion fails
     * first.
     */
    private var other: BleService.Callback? = null

    @Test
    fun connectingTurnsOnTheAudioAndTheReplyNotificationsOneAfterTheOther() {
        val app = EarbudApp()
        app.connect() // the earbud takes one descriptor write at a time
        assertEquals(true, app.call("openDecoder"))
        // A single deviceInfo of type 5, arriving while the earbud streams, shows that both
        // notifications were enabled even though the descriptor writes go one at a time.
        assertTrue(DartSide.waitFor(3000) { app.infos(5).size == 1 && app.earbud.isStreaming })
    }
}
