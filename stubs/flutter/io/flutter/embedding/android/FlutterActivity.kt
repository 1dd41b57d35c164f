// Stand-in for the Flutter embedding: the host activity. Like Flutter's, it makes a FlutterEngine,
// registers the app's plugins through io.flutter.plugins.GeneratedPluginRegistrant, attaches the
// ActivityAware ones, hands activity results on, and detaches everything when destroyed.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
        engine.plugins.attachToActivity(this)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                .getMethod("registerWith", FlutterEngine::class.java)
                .invoke(null, flutterEngine)
        } catch (e: ReflectiveOperationException) {
            Log.w("FlutterActivity", "GeneratedPluginRegistrant could not register the plugins", e)
        }
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        flutterEngine?.plugins?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        flutterEngine?.destroy()
        flutterEngine = null
        super.onDestroy()
    }
}
