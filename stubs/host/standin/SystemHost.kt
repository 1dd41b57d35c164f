// Stand-in for the phone system's part in pairing and background reconnect, on Robolectric's shadows:
// the companion device chooser (the system's association dialog: it lists the devices matching the
// app's request, and the user picks one or cancels), running the services the app starts as the
// system would (one instance per service class, created once, then a start command per start), the
// boot broadcast, and telling the app's CompanionDeviceService that an associated device appeared.
// Host steps for the start command:
//   host companionSupported {"supported":true}      the phone has the companion device feature
//   host chooseDevice {"address":"C0:DE:5D:00:00:01"}  in the next chooser the user picks this device
//                                                   (default: the earbud); a call waiting for it goes after
//   host cancelChooser                              in the next chooser the user cancels
//   host callWithoutActivity {"method":"startDeviceAssociation","arguments":{...}}  a call from Dart
//                                                   in an engine with no activity (a background engine)
//   host runStartedServices                         runs the services the app has started since
//   host startMediaService {"openaiModel":"m","supportedLanguages":["en-US"]}  BleMediaService started
//                                                   with these config extras, then run; prints its config
//   host boot                                       the boot-completed broadcast, then the services run
//   host companionAppeared {"address":"..."}        an associated device is near, then the services run
//   host associations                               prints the associations and the scans registered
package standin

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.companion.AssociationInfo
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.peltelin.ble_service.BleCompanionService
import com.peltelin.ble_service.BleMediaService
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AssociationInfoBuilder

object SystemHost : HostSteps {
    override fun run(name: String, args: JSONObject, session: AppStart.Session): Boolean {
        val context = session.context
        when (name) {
            "companionSupported" -> setCompanionSupported(context, args.optBoolean("supported", true))
            "chooseDevice" -> {
                val address = args.optString("address", Earbud.current(context).address)
                val device = Earbud.current?.takeIf { it.address.equals(address, true) }
                planChooser(session.activity, device?.scanResult()
                    ?: ScanResult(adapter(context).getRemoteDevice(address), null, -60, 0)) { session.print("chooser: $it") }
            }
            "cancelChooser" -> planChooser(session.activity, null) { session.print("chooser: $it") }
            "callWithoutActivity" -> session.print("reply without an activity: " + callWithoutActivity(context,
                args.optString("channel", "com.peltelin.ble_service"), args.getString("method"),
                AppStart.value(args.opt("arguments"))))
            "runStartedServices" -> {}
            "startMediaService" -> context.startForegroundService(Intent(context, BleMediaService::class.java).apply {
                for (key in args.keys()) when (val v = args.get(key)) {
                    is org.json.JSONArray -> putStringArrayListExtra(key, ArrayList((0 until v.length()).map { v.getString(it) }))
                    else -> putExtra(key, v.toString())
                }
            })
            "boot" -> boot(context)
            "companionAppeared" -> session.print("companion: " + deviceAppeared(context,
                args.optString("address", Earbud.current(context).address)))
            "associations" -> {
                session.print("associations: " + manager(context).myAssociations.map { it.deviceMacAddress })
                session.print("scans with a PendingIntent: " +
                    shadowOf(adapter(context).bluetoothLeScanner).activeScans.count { it.pendingIntent() != null })
            }
            else -> return false
        }
        if (name in RUNS) DartSide.run(50)
        if (name in RUNS) runStartedServices(context).forEach { session.print("service: $it") }
        if (name == "startMediaService") session.print("config: " + context.getSharedPreferences("lanridor_config", 0).all)
        return true
    }

    private val RUNS = setOf("runStartedServices", "startMediaService", "boot", "companionAppeared")
    private const val CHOOSER = "com.android.companiondevicemanager.CompanionAssociationActivity"

    fun setCompanionSupported(context: Context, supported: Boolean) =
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP, supported)

    private fun manager(context: Context) = context.getSystemService(CompanionDeviceManager::class.java)!!
    private fun adapter(context: Context) = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * What the user does in the next chooser the app opens from [activity]: picks the device of
     * [result], or cancels (null). When the app's association request comes, the system hands the
     * chooser's IntentSender to the app's callback, which should start it for a result; then the
     * user's choice comes back to the activity. [done] hears what happened.
     */
    fun planChooser(activity: Activity, result: ScanResult?, done: (String) -> Unit = {}) {
        val shadow = shadowOf(manager(activity))
        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                val callback = shadow.lastAssociationCallback
                if (callback == null || answered.contains(callback)) { handler.postDelayed(this, 20); return }
                answered.add(callback)
                done(chooser(activity, callback, result))
            }
        })
    }
    private val answered = java.util.Collections.newSetFromMap(java.util.WeakHashMap<CompanionDeviceManager.Callback, Boolean>())

    private fun chooser(activity: Activity, callback: CompanionDeviceManager.Callback, result: ScanResult?): String {
        val chooser = PendingIntent.getActivity(activity, 0,
            Intent().setComponent(ComponentName("com.android.companiondevicemanager", CHOOSER)), PendingIntent.FLAG_IMMUTABLE)
        val before = shadowOf(activity).lastIntentSenderRequest
        callback.onAssociationPending(chooser.intentSender)
        val sent = shadowOf(activity).lastIntentSenderRequest
        if (sent == null || sent === before || sent.intentSender != chooser.intentSender) return "the app did not start the chooser"
        val request = shadowOf(manager(activity)).lastAssociationRequest
        val listed = result != null && request.deviceFilters.any { (it as? BluetoothLeDeviceFilter)?.matches(result) == true }
        if (!listed) {
            // The user cancels: the request fails and the activity gets RESULT_CANCELED.
            callback.onFailure("canceled")
            shadowOf(activity).internalCallDispatchActivityResult(null, sent.requestCode, Activity.RESULT_CANCELED, null)
            return if (result == null) "cancelled" else "${result.device.address} is not listed; cancelled"
        }
        // The system records the association and hands the activity the chosen device.
        val info = AssociationInfoBuilder.newBuilder().setId(nextId++).setUserId(0).setPackageName(activity.packageName)
            .setDeviceMacAddress(result!!.device.address).setDisplayName(result.device.name).build()
        shadowOf(manager(activity)).addAssociation(info)
        val data = Intent().putExtra(CompanionDeviceManager.EXTRA_ASSOCIATION, info)
            .putExtra(CompanionDeviceManager.EXTRA_DEVICE, result)
        shadowOf(activity).internalCallDispatchActivityResult(null, sent.requestCode, Activity.RESULT_OK, data)
        return "chose ${result.device.address}"
    }
    private var nextId = 1

    /** The services started so far, per application: one instance per class, as the system keeps. */
    private val running = HashMap<Class<*>, ServiceController<out Service>>()
    private var runningIn: Application? = null
    private var startId = 0

    /**
     * Runs each service start the app has made since the last call, as the system would: the first
     * start of a class creates it, each start gets onStartCommand. Returns one line per start.
     */
    fun runStartedServices(context: Context): List<String> {
        val app = context.applicationContext as Application
        if (runningIn !== app) { running.clear(); runningIn = app }
        val lines = ArrayList<String>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            val controller = running[cls]?.withIntent(intent)
                ?: Robolectric.buildService(cls, intent).create().also { running[cls] = it }
            controller.startCommand(0, ++startId)
            val notification = shadowOf(controller.get()).lastForegroundNotification
            lines += "${cls.simpleName} action=${intent.action} foreground=${notification != null}" +
                (notification?.extras?.getCharSequence("android.text")?.let { " notification=\"$it\"" } ?: "")
        }
        return lines
    }

    /** The system stops every service it runs (end of a test or run). */
    fun stopServices() {
        running.values.forEach { it.destroy() }
        running.clear()
    }

    /** A call from Dart in a FlutterEngine with no activity attached, as a background engine makes. */
    fun callWithoutActivity(context: Context, channel: String, method: String, arguments: Any?): DartSide.Reply {
        val engine = FlutterEngine(context.applicationContext)
        GeneratedPluginRegistrant.registerWith(engine)
        return try { DartSide(engine.dartExecutor).call(channel, method, arguments) } finally { engine.destroy() }
    }

    /** The boot-completed broadcast, to the receivers that asked for it. */
    fun boot(context: Context) = context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))

    /**
     * The system hears an associated device the app observes: it binds the app's
     * CompanionDeviceService and tells it the device appeared.
     */
    fun deviceAppeared(context: Context, address: String): String {
        val manager = manager(context)
        val info: AssociationInfo = manager.myAssociations.firstOrNull {
            it.deviceMacAddress?.toString().equals(address, true) } ?: return "$address is not associated"
        if (!shadowOf(manager).lastObservingDevicePresenceDeviceAddress.equals(address, true))
            return "$address is not observed"
        val controller = Robolectric.buildService(BleCompanionService::class.java,
            Intent("android.companion.CompanionDeviceService")).create().bind()
        controller.get().onDeviceAppeared(info)
        controller.unbind().destroy()
        return "$address appeared"
    }
}
