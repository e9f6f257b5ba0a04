/*
 * Stand-in for the Dart half of the app (Flutter's engine is not served), played by the host on the
 * stand-in engine's BinaryMessenger. It records every native call of Dart on the given channels and
 * answers a method only when told how (answers); other calls stay unanswered, as a Dart handler
 * that never completes. call() makes a Dart call of a native method and returns its reply.
 */
package host

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList

class DartSide(
    private val messenger: BinaryMessenger,
    channels: List<String>,
    private val onCall: (DartCall) -> Unit = {}
) {
    data class DartCall(val channel: String, val method: String, val arguments: Any?)

    val calls = CopyOnWriteArrayList<DartCall>()

    /** How Dart answers native calls of a method, by method name. */
    val answers = HashMap<String, Any?>()

    init {
        channels.forEach { channel ->
            messenger.setDartHandler(channel) { call, result ->
                val dartCall = DartCall(channel, call.method, call.arguments)
                calls += dartCall
                onCall(dartCall)
                if (answers.containsKey(call.method)) result.success(answers[call.method])
            }
        }
    }

    fun calls(method: String): List<Any?> = calls.filter { it.method == method }.map { it.arguments }

    /** The reply as "success: value", "error: code message" or "notImplemented", or null before one comes. */
    fun call(channel: String, method: String, arguments: Any? = null): String? {
        var reply: String? = null
        messenger.callNative(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = "success: $result"
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = "error: $errorCode $errorMessage"
            }

            override fun notImplemented() {
                reply = "notImplemented"
            }
        })
        return reply
    }

    companion object {
        const val DOWNLOADS = "downloads"
        const val OPEN_SCREEN = "com-afl-iptv.methodchannel/Android/OpenScreen"
        const val CAST = "com-afl-iptv.methodchannel/android/cast"
        const val PROMO = "com-afl-iptv.methodchannel/android/promoUpdateHandler"
        val CHANNELS = listOf(DOWNLOADS, OPEN_SCREEN, CAST, PROMO)
    }
}
