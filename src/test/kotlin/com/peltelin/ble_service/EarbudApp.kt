package com.peltelin.ble_service

import com.peltelin.echomeet.MainActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import standin.DartSide
import standin.Earbud

/** MainActivity started, the Dart side listening to the status events, and an earbud nearby. */
class EarbudApp {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val dart = DartSide(activity)
    val earbud = Earbud.install(activity)
    val status = dart.listen("com.peltelin.ble_service/status_events")

    fun call(method: String, args: Any? = null) = dart.call("com.peltelin.ble_service", method, args).value

    /** Connects as a test may, and waits until the app hears the earbud's replies. */
    fun connect() {
        BleService.connect(earbud.address)
        assertTrue(DartSide.waitFor(3000) { BleService.isConnected && earbud.isSubscribed })
    }

    fun events(type: String) = status.where("type", type)
    fun infos(cmd: Int) = events("deviceInfo").filter { it["result"] == cmd }

    companion object {
        /** Leaves BleService fresh: disconnected, wake word to all, then its own cleanup. */
        fun tearDown() {
            if (BleService.isConnected) BleService.disconnect()
            DartSide.run(30)
            BleService.isWakeup = true
            BleService.cleanup()
        }
    }
}
