// Stand-in for the Flutter embedding: the engine that holds the plugins and the channels between
// them and the Dart side (dartExecutor). No Dart VM runs: a test or the start command plays Dart.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = BinaryMessenger()
    val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor))

    class Plugins(private val pluginBinding: FlutterPlugin.FlutterPluginBinding) {
        private val registered = ArrayList<FlutterPlugin>()
        private var activityBinding: Binding? = null

        fun add(plugin: FlutterPlugin) {
            if (has(plugin.javaClass)) return
            registered.add(plugin)
            plugin.onAttachedToEngine(pluginBinding)
            val binding = activityBinding
            if (binding != null && plugin is ActivityAware) plugin.onAttachedToActivity(binding)
        }

        fun has(pluginClass: Class<out FlutterPlugin>) = registered.any { it.javaClass == pluginClass }

        // A second call replaces the binding without calling onDetachedFromActivity, whereas
        // Flutter's registry detaches the previous activity first.
        internal fun attachToActivity(activity: Activity) {
            val binding = Binding(activity)
            activityBinding = binding
            registered.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
        }

        internal fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
            activityBinding?.listeners?.toList()?.fold(false) { handled, listener ->
                listener.onActivityResult(requestCode, resultCode, data) || handled
            } ?: false

        internal fun detachFromActivity() {
            if (activityBinding == null) return
            registered.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
            activityBinding = null
        }

        internal fun removeAll() {
            detachFromActivity()
            registered.forEach { it.onDetachedFromEngine(pluginBinding) }
            registered.clear()
        }
    }

    private class Binding(override val activity: Activity) : ActivityPluginBinding {
        val listeners = ArrayList<PluginRegistry.ActivityResultListener>()
        override fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
            listeners.add(listener)
        }
    }

    /**
     * Only the plugins are detached and removed here; Flutter's destroy also shuts down the Dart
     * executor and the native engine.
     */
    fun destroy() = plugins.removeAll()
}
