/*
 * Plays the engine's part for the tests and the example. Engine attaches each plugin to one shared
 * messenger and, when one is given, to an activity. Each call goes through BinaryMessenger.send to
 * the channel's handler, and the plugin answers through a Reply that records the single answer and
 * passes it to its callback. fromJson turns parsed JSON arguments into plain Maps and Lists.
 * Plugins are attached when the Engine is built, so every call comes after that; detach comes
 * last.
 */
package bytedance.attribution

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The example host: the Flutter engine's part and no more. It attaches the four plugins to one messenger
 * and to an activity, sends the calls listed in the file named by the `calls` property (default
 * example/calls.txt), prints each reply when it comes, then detaches the plugins.
 *
 * A line of that file is `<channel> <method> [<JSON object of arguments>]`; a line starting with '#' is a
 * comment.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHostExample {

    @Test
    fun run() {
        val file = File(System.getProperty("calls") ?: "example/calls.txt")
        val plugins = listOf(ByteDanceAttributionPlugin(), UmengPlugin(), NumberAuthPlugin(), OaidPlugin())
        val engine = Engine(plugins, newActivity())
        // Lines are trimmed, then blank lines and lines beginning with '#' are skipped; every
        // other line becomes one call, and calls are sent in file order.
        val replies = file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.map { line ->
            val parts = line.split(Regex("\\s+"), limit = 3)
            val arguments = parts.getOrNull(2)?.let { fromJson(JSONObject(it)) }
            line to engine.call(parts[0], parts[1], arguments, Reply { println("$line\n  -> $it") })
        }
        // This runs only after every line has been sent and the looper has idled, so a reply that
        // reached an earlier call during a later one still counts as answered.
        replies.filter { !it.second.answered }.forEach { println("${it.first}\n  -> no reply") }
        engine.detach()
    }
}

fun newActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** The engine's part: plugins attached to one messenger, the application context and an activity. */
class Engine(private val plugins: List<FlutterPlugin>, activity: Activity?) {
    // All plugins share this messenger, which keeps one handler per channel name, so a later
    // plugin on the same channel would replace an earlier one.
    val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), BinaryMessenger())

    init {
        // A null activity attaches the plugins to the engine only, which is how OaidPluginTest
        // runs a plugin without an activity.
        plugins.forEach { plugin ->
            plugin.onAttachedToEngine(binding)
            if (activity != null && plugin is ActivityAware) plugin.onAttachedToActivity(ActivityPluginBinding(activity))
        }
    }

    /** Sends a call to [channel] and runs the main looper, where some replies are posted. */
    fun call(channel: String, method: String, arguments: Any? = null, reply: Reply = Reply()): Reply {
        binding.binaryMessenger.send(channel, MethodCall(method, arguments), reply)
        // Idling runs every task posted to the main looper, so replies posted there are already in
        // the Reply when call returns. A callback that fires later still fills the same Reply.
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    fun detach() = plugins.forEach { plugin ->
        if (plugin is ActivityAware) plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(binding)
    }
}

/** A Result that keeps the one reply it may get, and hands it to [onReply]. */
class Reply(private val onReply: (Reply) -> Unit = {}) : MethodChannel.Result {
    var answered = false
        private set
    var value: Any? = null
        private set
    var code: String? = null
        private set
    var message: String? = null
        private set
    var details: Any? = null
        private set
    var notImplemented = false
        private set

    private fun answer(set: () -> Unit) {
        // A second answer throws IllegalStateException, so a plugin that replies twice fails the
        // test. answered is set before onReply runs, so the callback sees the finished reply.
        check(!answered) { "Reply already submitted" }
        answered = true
        set()
        onReply(this)
    }

    override fun success(result: Any?) = answer { value = result }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        answer { code = errorCode; message = errorMessage; details = errorDetails }

    override fun notImplemented() = answer { notImplemented = true }

    // For example, error("E", "m", null) prints "error E: m " with a trailing space, because
    // absent details print as an empty string.
    override fun toString() = when {
        notImplemented -> "notImplemented"
        code != null -> "error $code: $message ${details ?: ""}"
        else -> "success $value"
    }
}

/**
 * Converts org.json values into the Maps and Lists that MethodCall.argument reads. {"a":[1,null]}
 * becomes mapOf("a" to listOf(1, null)), and JSONObject.NULL becomes null at any depth.
 */
private fun fromJson(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
}
