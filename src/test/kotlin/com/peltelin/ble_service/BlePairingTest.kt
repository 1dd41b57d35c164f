/*
 * Runs the companion device association flow from Dart against Robolectric's
 * CompanionDeviceManager shadow, with SystemHost planning what the system chooser returns. A
 * chosen device is saved as the paired MAC and watched for presence. After that,
 * BleService.connect() with no address reaches it. Unsupported, activity-less and cancelled calls,
 * and bad MAC arguments, each get their own result or error code.
 */
package com.peltelin.ble_service

import android.companion.CompanionDeviceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.DartSide
import standin.SystemHost

/** Pairing the earbud through the system's companion device chooser, from Dart. */
@RunWith(RobolectricTestRunner::class)
class BlePairingTest {
    @After
    fun tearDown() = EarbudApp.tearDown()

    /**
     * macAddress is null here, which leaves matching to the name pattern and the service UUID; one
     * test adds a MAC and sees a single-device request.
     */
    private val request = mapOf("deviceNamePattern" to "DeepSound.*",
        "serviceUuid" to BleConst.PRIMARY_SERVICE_UUID.toString(), "macAddress" to null)

    private fun cdm(app: EarbudApp) = shadowOf(app.activity.getSystemService(CompanionDeviceManager::class.java)!!)
    private fun associations(app: EarbudApp) = app.activity.getSystemService(CompanionDeviceManager::class.java)!!.myAssociations

    @Test
    fun choosingTheEarbudPairsItAndWatchesForIt() {
        val app = EarbudApp()
        assertEquals(true, app.call("isCompanionSupported"))
        SystemHost.planChooser(app.activity, app.earbud.scanResult())
        assertEquals(true, app.call("startDeviceAssociation", request))
        assertEquals(app.earbud.address, app.call("getPairedMacAddress"))
        // Associating also starts presence observation for the chosen address.
        assertEquals(app.earbud.address, cdm(app).lastObservingDevicePresenceDeviceAddress)

        BleService.connect() // the paired MAC
        assertTrue(DartSide.waitFor(3000) { BleService.isConnected && app.earbud.isSubscribed })
    }

    @Test
    fun noActivityUnsupportedCancelledAndMissingMac() {
        val app = EarbudApp()
        SystemHost.setCompanionSupported(app.activity, false)
        assertEquals(false, app.call("isCompanionSupported"))
        // With companion support off, the call fails with FAILED rather than answering false;
        // without an activity it fails with NO_ACTIVITY.
        assertEquals("FAILED", app.dart.call("com.peltelin.ble_service", "startDeviceAssociation", request).errorCode)
        SystemHost.setCompanionSupported(app.activity, true)
        assertEquals("NO_ACTIVITY", SystemHost.callWithoutActivity(app.activity, "com.peltelin.ble_service",
            "startDeviceAssociation", request).errorCode)

        SystemHost.planChooser(app.activity, null)
        // A chooser that returns no device counts as a cancel: the call answers false, not an
        // error.
        assertEquals(false, app.call("startDeviceAssociation", request))
        // a device the request does not list: the user can only cancel
        SystemHost.planChooser(app.activity, app.earbud.scanResult())
        assertEquals(false, app.call("startDeviceAssociation", request + ("macAddress" to "00:11:22:33:44:55")))
        assertEquals(true, cdm(app).lastAssociationRequest.isSingleDevice)
        // A cancelled association leaves neither a paired MAC nor a system association.
        assertNull(app.call("getPairedMacAddress"))
        assertTrue(associations(app).isEmpty())

        for (method in listOf("savePairedMacAddress", "registerBackgroundScan"))
            assertEquals(method, "INVALID_ARGUMENT", app.dart.call("com.peltelin.ble_service", method, mapOf("macAddress" to null)).errorCode)
        // registerBackgroundScan also rejects an empty MAC.
        assertEquals("INVALID_ARGUMENT", app.dart.call("com.peltelin.ble_service", "registerBackgroundScan", mapOf("macAddress" to "")).errorCode)
    }

    @Test
    fun clearAssociationsLeavesNothing() {
        val app = EarbudApp()
        SystemHost.planChooser(app.activity, app.earbud.scanResult())
        assertEquals(true, app.call("startDeviceAssociation", request))
        assertEquals(1, associations(app).size)
        // clearAssociations removes the system association and the saved paired MAC together.
        assertEquals(true, app.call("clearAssociations"))
        assertTrue(associations(app).isEmpty())
        assertNull(app.call("getPairedMacAddress"))
    }
}
