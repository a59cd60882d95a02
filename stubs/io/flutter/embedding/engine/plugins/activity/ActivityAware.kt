// Stand-in for the Flutter engine's activity interfaces (the engine is the host program and is not served):
// only the members that the plugins in this project call.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/** What the engine hands an ActivityAware plugin: the activity it runs in. */
class ActivityPluginBinding(val activity: Activity)
