// Stand-in for the Flutter engine's method channels (the engine is the host program and is not served):
// only the members that the plugins in this project call. Calls pass as objects, not as encoded messages.
package io.flutter.plugin.common

/** Keeps the handler that each channel sets, under the channel's name, and delivers calls to it. */
class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Sends a call to the handler on [channel]; a channel with no handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }
}

/** A method call from the Dart side: its name and a Map of arguments (or null). */
class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Arguments that are not a Map give null here. Flutter's MethodCall also reads a JSONObject by
     * key and throws ClassCastException for any other non-null value.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
