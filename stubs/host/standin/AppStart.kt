// The app's start command (README): runs MainActivity under Robolectric with the stand-ins under
// stubs/, and plays the Dart side and the host's part from a script, one step a line:
//   call CHANNEL METHOD [JSON arguments]   a method call; its reply is printed
//   listen CHANNEL / cancel CHANNEL        an event channel; each event is printed as it comes
//   wait MS                                keeps the main looper running for MS milliseconds
//   host STEP [JSON arguments]             the system's or a device's part (see HostSteps)
// Blank lines and lines starting with # are skipped. In JSON, a string "hex:0A0B" is a byte
// array, ${files} stands for the app's files folder, and ${name} for a value a host step set.
// The script is the file named by the system property app.script, or standard input.
package standin

import android.content.Context
import android.util.Log
import com.peltelin.echomeet.MainActivity
import io.flutter.embedding.android.FlutterActivity
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

/** A set of host steps: the system's or a device's part, by name. */
interface HostSteps {
    /** Runs step [name]; false when this set has no step of that name. */
    fun run(name: String, args: JSONObject, session: AppStart.Session): Boolean
}

@RunWith(RobolectricTestRunner::class)
class AppStart {
    /** What the steps share: the running activity and the Dart side. */
    class Session(val activity: FlutterActivity) {
        val dart = DartSide(activity)
        val context: Context get() = activity.applicationContext
        val out = System.out
        fun print(line: String) { out.println(line); out.flush() }
        /** Values that host steps set for ${name} in later steps' JSON. */
        val vars = HashMap<String, String>()
    }

    private val hostSteps: List<HostSteps> = listOf(OpusHost, BluetoothHost, SpeechHost, EarbudHost, AudioHost, AgentHost,
        SystemHost, TranslationHost)

    @Test
    fun run() {
        ShadowLog.stream = System.err
        val path = System.getProperty("app.script")
        val lines = if (path.isNullOrEmpty() || path == "-") System.`in`.bufferedReader().readLines()
        else File(path).readLines()

        BluetoothHost.atStart()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val session = Session(controller.get())
        val engine = session.activity.flutterEngine!!
        session.print("started ${session.activity.javaClass.name}")
        for (name in PLUGINS) session.print("plugin ${name.substringAfterLast('.')} registered: " +
            engine.plugins.has(Class.forName(name).asSubclass(io.flutter.embedding.engine.plugins.FlutterPlugin::class.java)))

        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            session.print("> $line")
            try {
                step(line, session)
            } catch (e: Exception) {
                session.print("step failed: $e")
                Log.e("AppStart", "step failed: $line", e)
            }
            DartSide.run(20)
        }
        DartSide.run(200)
        controller.pause().stop().destroy()
        session.print("MainActivity destroyed")
    }

    private fun step(line: String, session: Session) {
        val parts = line.split(Regex("\\s+"), limit = 4)
        val vars = session.vars + ("files" to session.context.filesDir.absolutePath)
        fun fill(text: String) = vars.entries.fold(text) { t, (k, v) -> t.replace("\${$k}", v) }
        fun json(text: String?) = text?.let { value(JSONTokener(fill(it)).nextValue()) }
        when (parts[0]) {
            "call" -> {
                val reply = session.dart.call(parts[1], parts[2], json(parts.getOrNull(3)))
                session.print("reply ${parts[1]} ${parts[2]}: $reply")
            }
            "listen" -> session.dart.listen(parts[1]) { session.print("event ${parts[1]}: ${DartSide.show(it)}") }
            "cancel" -> session.dart.cancel(parts[1])
            "wait" -> DartSide.run(parts[1].toLong())
            "host" -> {
                val args = parts.drop(2).joinToString(" ").let { fill(it) }
                    .ifEmpty { "{}" }.let { JSONObject(it) }
                if (hostSteps.none { it.run(parts[1], args, session) }) session.print("no host step ${parts[1]}")
            }
            else -> session.print("unknown step ${parts[0]}")
        }
    }

    companion object {
        private val PLUGINS = listOf(
            "com.peltelin.ble_service.BleServicePlugin",
            "com.peltelin.classic_bluetooth.ClassicBluetoothPlugin",
            "com.peltelin.jl_opus.JlOpusPlugin",
            "com.peltelin.azure_speech.AzureSpeechPlugin",
        )

        /** JSON as Flutter's standard codec hands it over: maps, lists, ints, and hex: byte arrays. */
        fun value(json: Any?): Any? = when (json) {
            JSONObject.NULL, null -> null
            is JSONObject -> json.keys().asSequence().associateWith { value(json.get(it)) }
            is JSONArray -> (0 until json.length()).map { value(json.get(it)) }
            is String -> if (json.startsWith("hex:")) hex(json.substring(4)) else json
            else -> json
        }

        fun hex(text: String) = ByteArray(text.length / 2) { text.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    }
}
