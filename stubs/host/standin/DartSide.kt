// Stand-in for the Dart side of the Flutter app (part of the Flutter host stand-in): calls the
// plugins' method channels and listens to their event channels on MainActivity's engine, keeping
// Robolectric's paused main looper running, with its clock following real time, while it waits.
package standin

import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class DartSide(private val messenger: BinaryMessenger) {
    constructor(activity: FlutterActivity) : this(activity.flutterEngine!!.dartExecutor)

    /** A method call's reply: a value, an error, or not implemented. */
    data class Reply(val value: Any?, val errorCode: String? = null, val errorMessage: String? = null,
                     val notImplemented: Boolean = false) {
        override fun toString() = when {
            notImplemented -> "notImplemented"
            errorCode != null -> "error $errorCode: $errorMessage"
            else -> "success ${show(value)}"
        }
    }

    /** What arrived on one event channel. */
    class Events(val channel: String) {
        val items: MutableList<Any?> = java.util.concurrent.CopyOnWriteArrayList()
        @Volatile var ended = false

        /** The map events whose [key] is [value], e.g. ofType("type", "deviceInfo"). */
        @Suppress("UNCHECKED_CAST")
        fun where(key: String, value: Any?): List<Map<String, Any?>> =
            items.toList().filterIsInstance<Map<String, Any?>>().filter { it[key] == value }
    }

    /** Sends the call and waits for its reply (the looper keeps running meanwhile). */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 10_000): Reply {
        var reply: Reply? = null
        messenger.invokeMethod(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply(null, errorCode, errorMessage)
            }
            override fun notImplemented() { reply = Reply(null, notImplemented = true) }
        })
        waitFor(timeoutMs) { reply != null }
        return reply ?: throw AssertionError("no reply to $method on $channel within $timeoutMs ms")
    }

    /** Starts listening; [onEvent] sees each event as it arrives. */
    fun listen(channel: String, arguments: Any? = null, onEvent: (Any?) -> Unit = {}): Events {
        val events = Events(channel)
        val listening = messenger.listen(channel, arguments, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.items.add(event); onEvent(event) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                val error = mapOf("error" to errorCode, "message" to errorMessage)
                events.items.add(error); onEvent(error)
            }
            override fun endOfStream() { events.ended = true }
        })
        if (!listening) throw AssertionError("no stream handler on $channel")
        idle()
        return events
    }

    fun cancel(channel: String) {
        messenger.cancel(channel)
        idle()
    }

    companion object {
        /** Runs what is due on the main looper now. */
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /**
         * Keeps the main looper running, its clock moving with real time, until [condition] holds
         * or [timeoutMs] of real time pass. Returns whether the condition held.
         */
        fun waitFor(timeoutMs: Long, condition: () -> Boolean): Boolean {
            val looper = shadowOf(Looper.getMainLooper())
            val end = System.currentTimeMillis() + timeoutMs
            var last = System.currentTimeMillis()
            while (true) {
                looper.idle()
                if (condition()) return true
                if (System.currentTimeMillis() >= end) return false
                Thread.sleep(5)
                val now = System.currentTimeMillis()
                looper.idleFor(Duration.ofMillis(now - last))
                last = now
            }
        }

        /** Keeps the main looper running for [ms] of real time. */
        fun run(ms: Long) { waitFor(ms) { false } }

        /** A readable form of a channel value: byte arrays by size and first bytes. */
        fun show(value: Any?): String = when (value) {
            is ByteArray -> "bytes[${value.size}]" + value.take(8).joinToString("", " ") { "%02X".format(it) } +
                if (value.size > 8) "…" else ""
            is Map<*, *> -> value.entries.sortedBy { it.key.toString() }
                .joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
            is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
            is String -> "\"$value\""
            else -> value.toString()
        }
    }
}
