// Stand-in for Flutter's platform channels, which no registry serves. The messenger carries calls
// between the Android side and the Dart side by channel name, values as they are, with no codec;
// the tests and the start's example play the Dart side through it.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** What the Dart side listens with: the channel and the call that Android invoked on it. */
    var dartSide: (String, MethodCall) -> Unit = { _, _ -> }

    /** The Dart side calls [method] on [channel]; the answer comes back through [result]. */
    fun invokeFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }

    /** The Dart side listens on [channel]: its events arrive at [sink]. */
    fun listen(channel: String, sink: EventChannel.EventSink) = streamHandlers[channel]?.onListen(null, sink)

    fun cancel(channel: String) = streamHandlers[channel]?.onCancel(null)
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.methodHandlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) = messenger.dartSide(name, MethodCall(method, arguments))
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler) {
        messenger.streamHandlers[name] = handler
    }
}
