package com.peltelin.ble_service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.DartSide
import standin.Earbud
import standin.SystemHost

/**
 * The scan broadcast starts the app's process with no Flutter engine: BleMediaService alone
 * reconnects. Runs in its own JVM (pom.xml), where nothing has initialised BleService before.
 */
@RunWith(RobolectricTestRunner::class)
class BleColdProcessTest {
    @Test
    fun theScanBroadcastReconnectsWithoutTheEngine() {
        val app = RuntimeEnvironment.getApplication()
        val earbud = Earbud.install(app)
        // What the app's last process left: the paired MAC and the system's PendingIntent scan.
        BleCompanionManager(app).run {
            savePairedMacAddress(earbud.address)
            registerBackgroundScan(earbud.address)
        }
        earbud.advertise()
        assertTrue(DartSide.waitFor(2000) { shadowOf(app).peekNextStartedService() != null })
        SystemHost.runStartedServices(app)
        assertTrue(DartSide.waitFor(3000) { BleService.isConnected && earbud.isSubscribed })
        assertEquals(2, BleService.connectionState.value)
        SystemHost.stopServices()
    }
}
