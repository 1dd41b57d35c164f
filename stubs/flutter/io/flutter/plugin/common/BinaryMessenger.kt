// Stand-in for the Flutter embedding (not served by any registry here): the channel registry between
// the plugins and the Dart side. It holds the handlers the plugins set by channel name and plays the
// Dart side's part: method calls, replies and event streams, with every value passed through the
// standard codec's rules. Not Flutter's code.
package io.flutter.plugin.common

open class BinaryMessenger {
    private val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    internal fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    internal fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    /** Dart side: calls [method] on [channel]; the reply reaches [result], as Dart would decode it. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return result.notImplemented()
        val reply = object : MethodChannel.Result {
            // As in Flutter, a call takes one reply; a second one throws IllegalStateException.
            private var replied = false
            private fun once() = check(!replied) { "a reply was already sent to $method" }.also { replied = true }
            override fun success(value: Any?) = once().let { result.success(StandardCodec.pass(value)) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                once().let { result.error(errorCode, errorMessage, StandardCodec.pass(errorDetails)) }
            override fun notImplemented() = once().let { result.notImplemented() }
        }
        try {
            handler.onMethodCall(MethodCall(method, StandardCodec.pass(arguments)), reply)
        } catch (e: RuntimeException) {
            // Flutter answers an uncaught exception in a handler with an "error" reply.
            reply.error("error", e.message, null)
        }
    }

    /** Dart side: listens to the event stream on [channel]; each event reaches [sink]. */
    fun listen(channel: String, arguments: Any?, sink: EventChannel.EventSink): Boolean {
        val handler = streamHandlers[channel] ?: return false
        handler.onListen(StandardCodec.pass(arguments), object : EventChannel.EventSink {
            override fun success(event: Any?) = sink.success(StandardCodec.pass(event))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                sink.error(errorCode, errorMessage, StandardCodec.pass(errorDetails))
            override fun endOfStream() = sink.endOfStream()
        })
        return true
    }

    /** Dart side: cancels the subscription on [channel]. */
    fun cancel(channel: String, arguments: Any? = null) {
        streamHandlers[channel]?.onCancel(StandardCodec.pass(arguments))
    }
}

/** The types Flutter's standard message codec carries, as the receiving side gets them. */
internal object StandardCodec {
    fun pass(value: Any?): Any? = when (value) {
        null, is Boolean, is String, is Double, is ByteArray, is IntArray, is LongArray, is DoubleArray -> value
        is Int -> value
        is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
        is Short, is Byte -> (value as Number).toInt()
        is Float -> value.toDouble()
        is Collection<*> -> value.mapTo(ArrayList()) { pass(it) }
        is Array<*> -> value.mapTo(ArrayList()) { pass(it) }
        is Map<*, *> -> value.entries.associateTo(HashMap()) { pass(it.key) to pass(it.value) }
        else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
    }
}
