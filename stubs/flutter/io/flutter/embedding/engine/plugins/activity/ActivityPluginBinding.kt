// Stand-in for the Flutter embedding: the activity and its results, as handed to ActivityAware plugins.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityPluginBinding {
    val activity: Activity
    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener)
}
