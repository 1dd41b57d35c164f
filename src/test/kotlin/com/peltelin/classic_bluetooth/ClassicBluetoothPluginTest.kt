/*
 * Exercises ClassicBluetoothPlugin's method and event channels inside MainActivity, with
 * BluetoothHost driving Robolectric's Bluetooth adapter, headset profile and permissions. Each
 * test resets BluetoothHost and grants BLUETOOTH_CONNECT before the activity is built, so the
 * plugin starts with Bluetooth on and the permission held. tearDown runs BleService.cleanup
 * because MainActivity also registers the BLE plugin. Method results are compared as
 * DartSide.Reply values, and events are read from a DartSide listener that records every item.
 */
package com.peltelin.classic_bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.os.Looper
import com.peltelin.ble_service.BleService
import com.peltelin.echomeet.MainActivity
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.BluetoothHost
import standin.DartSide
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ClassicBluetoothPluginTest {
    private val methods = "com.peltelin.classic_bluetooth/methods"
    private val eventsChannel = "com.peltelin.classic_bluetooth/events"
    private lateinit var activity: MainActivity
    private lateinit var dart: DartSide
    /**
     * Read from the activity on each use, since activity is set only in start.
     */
    private val context get() = activity.applicationContext

    @Before
    fun start() {
        BluetoothHost.atStart()
        BluetoothHost.setGranted("BLUETOOTH_CONNECT", true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = DartSide(activity)
    }

    @After
    fun tearDown() = BleService.cleanup()

    /**
     * Matches the plugin's device map, where isActive is sent as the string true or false.
     */
    private fun headset(name: String, address: String, active: Boolean) =
        mapOf("name" to name, "address" to address, "isActive" to active.toString())

    @Test
    fun isBluetoothEnabledFollowsTheAdapter() {
        assertEquals(DartSide.Reply(true), dart.call(methods, "isBluetoothEnabled"))
        BluetoothHost.setEnabled(context, false)
        assertEquals(DartSide.Reply(false), dart.call(methods, "isBluetoothEnabled"))
        BluetoothHost.setEnabled(context, true)
        assertEquals(DartSide.Reply(true), dart.call(methods, "isBluetoothEnabled"))
    }

    @Test
    fun getConnectedDevicesListsTheConnectedHeadsetsAndTheActiveOne() {
        BluetoothHost.connect(context, "Headset A", "00:11:22:33:44:55")
        BluetoothHost.connect(context, "Headset B", "66:77:88:99:AA:BB")
        val reply = dart.call(methods, "getConnectedDevices")
        // Here Headset B, connected second, is the active one; once it disconnects, Headset A is
        // reported active.
        assertEquals(setOf(headset("Headset A", "00:11:22:33:44:55", false), headset("Headset B", "66:77:88:99:AA:BB", true)),
            (reply.value as List<*>).toSet())

        BluetoothHost.disconnect(context, "66:77:88:99:AA:BB")
        assertEquals(DartSide.Reply(listOf(headset("Headset A", "00:11:22:33:44:55", true))),
            dart.call(methods, "getConnectedDevices"))
    }

    @Test
    fun listeningGivesTheCurrentStateThenTheSystemsBroadcasts() {
        val events = dart.listen(eventsChannel)
        // A new listener first gets the current state, on; distinct() allows that event to come
        // more than once.
        assertEquals(listOf("on"), events.where("type", "stateChanged").map { it["state"] }.distinct())
        events.items.clear()

        BluetoothHost.connect(context, "Headset A", "00:11:22:33:44:55")
        BluetoothHost.setEnabled(context, false)
        val device = mapOf("name" to "Headset A", "address" to "00:11:22:33:44:55")
        // Turning Bluetooth off with a headset connected gives turningOff before the headset's
        // disconnect and off after it.
        assertEquals(listOf("deviceConnected" to device, "stateChanged" to "turningOff",
            "deviceDisconnected" to device, "stateChanged" to "off"),
            events.items.map { it as Map<*, *>; it["type"] to (it["device"] ?: it["state"]) })
    }

    @Test
    fun getConnectedDevicesAnswersEmptyWhenOffAndErrorsWithoutPermissionOrProfile() {
        BluetoothHost.setEnabled(context, false)
        assertEquals(DartSide.Reply(emptyList<Any>()), dart.call(methods, "getConnectedDevices"))
        BluetoothHost.setEnabled(context, true)

        // The headset profile service never answers: the helper's 3 s timeout replies.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        adapter.closeProfileProxy(BluetoothProfile.HEADSET, BluetoothHost.headset(adapter))
        var reply: DartSide.Reply? = null
        // The call goes straight to the engine's dartExecutor so the test can idle the main looper
        // itself instead of letting DartSide.call wait for a reply.
        activity.flutterEngine!!.dartExecutor.invokeMethod(methods, "getConnectedDevices", null, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = DartSide.Reply(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = DartSide.Reply(null, errorCode, errorMessage)
            }
            override fun notImplemented() { reply = DartSide.Reply(null, notImplemented = true) }
        })
        // Advancing the main looper by 3 s lets the pending timeout fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertEquals("TIMEOUT", reply?.errorCode)

        BluetoothHost.setGranted("BLUETOOTH_CONNECT", false)
        // Revoking BLUETOOTH_CONNECT turns the same call into a PERMISSION_DENIED error.
        assertEquals("PERMISSION_DENIED", dart.call(methods, "getConnectedDevices").errorCode)
    }

    @Test
    fun eventsStopAfterCancelAndResumeWithTheStateOnANewListen() {
        val events = dart.listen(eventsChannel)
        dart.cancel(eventsChannel)
        events.items.clear()
        BluetoothHost.connect(context, "Headset A", "00:11:22:33:44:55")
        BluetoothHost.setEnabled(context, false)
        // After cancel, connection and state broadcasts produce no events.
        assertEquals(emptyList<Any>(), events.items.toList())

        val again = dart.listen(eventsChannel)
        // A new listen starts again with the current state, which is now off.
        assertEquals(listOf("off"), again.where("type", "stateChanged").map { it["state"] }.distinct())
    }
}
