// Stand-in for Flutter's method channel. The messenger is where the Dart side stands: callFromDart
// hands a Dart call to the channel's handler, and every call the app sends to Dart is kept in
// toDart, in order, for the start and the tests to read.
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class BinaryMessenger {
    internal val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    val toDart = LinkedBlockingQueue<MethodCall>()

    /** As Flutter's channel does, an exception that the handler throws is answered as an error. */
    fun callFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(call, result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, null)
        }
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        // Only queues the call for the start and the tests, whereas Flutter's channel encodes it
        // and sends it to the Dart isolate.
        messenger.toDart.add(MethodCall(method, arguments))
    }
}
