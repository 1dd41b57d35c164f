/*
 * Checks that BLE background scanning brings BleMediaService back to the paired earbud.
 * registerBackgroundScan starts a scan that delivers to a PendingIntent, the earbud's
 * advertisement leads to a queued service start, and SystemHost runs it as the system would, after
 * which the service connects. connectionStateChanged events are read in order: each connection
 * shows 1 then 2, and a drop shows 0. Config extras, a boot start and a companion-device
 * appearance also start the service, and none of them connects.
 */
package com.peltelin.ble_service

import android.content.Context
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.DartSide
import standin.SystemHost

/** Background reconnect: the earbud's advertising wakes the app, whose service reconnects to the paired earbud. */
@RunWith(RobolectricTestRunner::class)
class BleBackgroundReconnectTest {
    @After
    fun tearDown() {
        SystemHost.stopServices()
        EarbudApp.tearDown()
    }

    private fun EarbudApp.states() = events("connectionStateChanged").map { it["state"] }
    /**
     * The Bluetooth manager lets the scan shadow report which scans are still active.
     */
    private fun EarbudApp.app() = activity.getSystemService(android.bluetooth.BluetoothManager::class.java)!!
    /**
     * Only scans that deliver to a PendingIntent are counted, which covers the background scan.
     */
    private fun EarbudApp.pendingIntentScans() =
        shadowOf(app().adapter.bluetoothLeScanner)
            .activeScans.count { it.pendingIntent() != null }

    /** Waits for the scan broadcast's service start, then runs it as the system would. */
    private fun EarbudApp.wake(): List<String> {
        // The test waits up to 2 s for a service start to be queued, then runs each queued start
        // and returns its description.
        assertTrue(DartSide.waitFor(2000) { shadowOf(activity.application).peekNextStartedService() != null })
        return SystemHost.runStartedServices(activity)
    }

    @Test
    fun advertisingWakesTheServiceWhichReconnects() {
        val app = EarbudApp()
        assertEquals(true, app.call("savePairedMacAddress", mapOf("macAddress" to app.earbud.address)))
        // The MAC is registered in lower case, yet the advertisement from the upper-case address
        // still wakes the service.
        assertEquals(true, app.call("registerBackgroundScan", mapOf("macAddress" to app.earbud.address.lowercase())))
        app.earbud.advertise()
        assertEquals(listOf("BleMediaService action=${BleConst.ACTION_SCAN_RESULT} foreground=true " +
            "notification=\"语音助手代理服务运行中\""), app.wake())
        assertTrue(DartSide.waitFor(3000) { BleService.isConnected && app.earbud.isSubscribed })
        // The reconnect reports 1 and then 2 for one connection.
        assertEquals(listOf(1, 2), app.states())

        assertEquals(true, app.call("unregisterBackgroundScan"))
        assertEquals(0, app.pendingIntentScans())
    }

    @Test
    fun aSecondScanWithin800msDoesNotConnectAgain() {
        val app = EarbudApp()
        app.call("savePairedMacAddress", mapOf("macAddress" to app.earbud.address))
        app.call("registerBackgroundScan", mapOf("macAddress" to app.earbud.address))
        app.earbud.advertise()
        app.wake()
        assertTrue(DartSide.waitFor(3000) { BleService.isConnected })
        app.earbud.dropConnection()
        assertTrue(DartSide.waitFor(1000) { app.states().last() == 0 })
        // This start comes within 800 ms of the first scan, so it is dropped and the state list
        // stays at 1, 2, 0.
        app.earbud.advertise() // seen again at once: within 800 ms of the first scan
        app.wake()
        DartSide.run(100)
        assertEquals(listOf(1, 2, 0), app.states())
        // A later start falls outside the window, connects again, and adds 1 and 2.
        app.wake() // the earbud's next advertisement, a second later
        assertTrue(DartSide.waitFor(3000) { BleService.isConnected })
        assertEquals(listOf(1, 2, 0, 1, 2), app.states())
    }

    @Test
    fun configExtrasBootAndCompanionStartTheService() {
        val app = EarbudApp()
        val prefs = app.activity.getSharedPreferences("lanridor_config", Context.MODE_PRIVATE)
        app.activity.startForegroundService(Intent(app.activity, BleMediaService::class.java)
            .putExtra("openaiModel", "m1").putExtra("azureSpeechRegion", "")
            .putStringArrayListExtra("supportedLanguages", arrayListOf("en-US", "zh-CN")))
        SystemHost.runStartedServices(app.activity)
        // The empty azureSpeechRegion is not stored, and the language list is stored joined with
        // commas.
        assertEquals(mapOf("openaiModel" to "m1", "supportedLanguages" to "en-US,zh-CN"), prefs.all)

        SystemHost.boot(app.activity)
        // A boot start arrives without an action.
        assertEquals(listOf("BleMediaService action=null foreground=true notification=\"语音助手代理服务运行中\""), app.wake())

        SystemHost.planChooser(app.activity, app.earbud.scanResult())
        assertEquals(true, app.call("startDeviceAssociation", mapOf("deviceNamePattern" to "DeepSound")))
        // The chooser returns the earbud's scan result, so association succeeds and the earbud is
        // then reported as appeared.
        assertEquals("${app.earbud.address} appeared", SystemHost.deviceAppeared(app.activity, app.earbud.address))
        assertEquals(listOf("BleMediaService action=android.intent.action.DEVICE_APPEARED foreground=true " +
            "notification=\"语音助手代理服务运行中\""), app.wake())
        // The states are still empty, so neither the boot start nor the companion start connected.
        assertEquals(listOf<Any?>(), app.states()) // neither start connects
    }

    @Test
    fun anAppearedCompanionGivesTheServiceItsMac() {
        val app = EarbudApp()
        SystemHost.planChooser(app.activity, app.earbud.scanResult())
        assertEquals(true, app.call("startDeviceAssociation", mapOf("deviceNamePattern" to "DeepSound")))
        SystemHost.deviceAppeared(app.activity, app.earbud.address)
        // The service start that follows the earbud's appearance carries its address in the "mac"
        // extra.
        assertEquals(app.earbud.address, shadowOf(app.activity.application).peekNextStartedService().getStringExtra("mac"))
    }
}
