// Stand-in for the phone's Bluetooth system (the host's part of classic Bluetooth), on Robolectric's
// shadows: the adapter's state, the headset profile with its connected headsets and active one, the
// app's BLUETOOTH_CONNECT grant, and the broadcasts the system sends for them
// (ACTION_STATE_CHANGED, ACTION_ACL_CONNECTED / ACTION_ACL_DISCONNECTED, only to holders of
// BLUETOOTH_CONNECT). Host steps for the start command:
//   host bluetoothOn / host bluetoothOff
//   host headsetConnect {"name":"Headset A","address":"00:11:22:33:44:55"}
//   host headsetDisconnect {"address":"00:11:22:33:44:55"}
//   host grant {"permission":"BLUETOOTH_CONNECT"} / host revoke {"permission":"BLUETOOTH_CONNECT"}
package standin

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

object BluetoothHost : HostSteps {
    override fun run(name: String, args: JSONObject, session: AppStart.Session): Boolean {
        val context = session.context
        when (name) {
            "bluetoothOn", "bluetoothOff" -> setEnabled(context, name == "bluetoothOn")
            "headsetConnect" -> if (!connect(context, args.getString("name"), args.getString("address")))
                session.print("bluetooth is off: the headset does not connect")
            "headsetDisconnect" -> if (!disconnect(context, args.getString("address")))
                session.print("no headset ${args.getString("address")} is connected")
            "grant", "revoke" -> setGranted(args.getString("permission"), name == "grant")
            else -> return false
        }
        return true
    }

    /** The phone as the app finds it when it starts: Bluetooth on (no broadcast, it was on before), its headset profile up. */
    fun atStart() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        headset(adapter)
    }

    fun setGranted(permission: String, granted: Boolean) {
        val full = if ('.' in permission) permission else "android.permission.$permission"
        val app = shadowOf(RuntimeEnvironment.getApplication() as Application)
        if (granted) app.grantPermissions(full) else app.denyPermissions(full)
    }

    /** Turns the adapter on or off as the system does: turning-on/off, then on/off; links drop first. */
    fun setEnabled(context: Context, on: Boolean) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter.isEnabled == on) return
        setState(context, adapter, if (on) BluetoothAdapter.STATE_TURNING_ON else BluetoothAdapter.STATE_TURNING_OFF)
        if (!on) headset(adapter).connectedDevices.forEach { disconnect(context, it.address) }
        setState(context, adapter, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF)
    }

    /** A headset's link comes up: it joins the headset profile, becomes the active one, ACL broadcast. */
    fun connect(context: Context, name: String, address: String): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (!adapter.isEnabled) return false
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        val headset = headset(adapter)
        shadowOf(headset).addConnectedDevice(device)
        headset.setActiveDevice(device)
        broadcast(context, Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_TRANSPORT, BluetoothDevice.TRANSPORT_BREDR))
        return true
    }

    /** A headset's link drops: it leaves the profile, another connected one becomes active. */
    fun disconnect(context: Context, address: String): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val headset = headset(adapter)
        val device = headset.connectedDevices.firstOrNull { it.address == address } ?: return false
        shadowOf(headset).removeDevice(device)
        if (headset.activeDevice == device) headset.setActiveDevice(headset.connectedDevices.lastOrNull())
        broadcast(context, Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_TRANSPORT, BluetoothDevice.TRANSPORT_BREDR))
        return true
    }

    /** The headset profile's proxy that getProfileProxy hands out; made when the adapter has none. */
    fun headset(adapter: BluetoothAdapter): BluetoothHeadset {
        val shadow = shadowOf(adapter)
        if (!shadow.hasActiveProfileProxy(BluetoothProfile.HEADSET)) {
            headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
            shadow.setProfileProxy(BluetoothProfile.HEADSET, headset)
        }
        return headset!!
    }

    private var headset: BluetoothHeadset? = null

    private fun setState(context: Context, adapter: BluetoothAdapter, state: Int) {
        val previous = adapter.state
        shadowOf(adapter).setState(state)
        broadcast(context, Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state)
            .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous))
    }

    /** Robolectric checks only the manifest for the receiver's permission; the system, the grant. */
    private fun broadcast(context: Context, intent: Intent) {
        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
            context.sendBroadcast(intent, Manifest.permission.BLUETOOTH_CONNECT)
        DartSide.idle()
    }
}
