/*
 * Builds MainActivity under Robolectric and checks that its Flutter engine holds the BLE, classic
 * Bluetooth, Opus and speech plugins. It then calls one method on three of their channels to see
 * each one answer.
 */
package com.peltelin.echomeet

import com.peltelin.azure_speech.AzureSpeechPlugin
import com.peltelin.ble_service.BleService
import com.peltelin.ble_service.BleServicePlugin
import com.peltelin.classic_bluetooth.ClassicBluetoothPlugin
import com.peltelin.jl_opus.JlOpusPlugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.DartSide

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun tearDown() = BleService.cleanup()

    @Test
    fun startRegistersThePluginsAndAnswersOnTheirChannels() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val plugins = activity.flutterEngine!!.plugins
        listOf(BleServicePlugin::class.java, ClassicBluetoothPlugin::class.java, JlOpusPlugin::class.java,
            AzureSpeechPlugin::class.java)
            .forEach { assertTrue(it.simpleName, plugins.has(it)) }

        val dart = DartSide(activity)
        // The Opus decoder starts, BLE reports no connection, and classic Bluetooth answers a
        // Boolean whatever the adapter's state.
        assertEquals(DartSide.Reply(true), dart.call("com.peltelin.jl_opus", "initOpusDecoder"))
        assertEquals(DartSide.Reply(false), dart.call("com.peltelin.ble_service", "isConnected"))
        assertTrue(dart.call("com.peltelin.classic_bluetooth/methods", "isBluetoothEnabled").value is Boolean)
    }
}
