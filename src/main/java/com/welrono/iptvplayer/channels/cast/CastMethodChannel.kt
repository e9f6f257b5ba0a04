/*
 * Wraps one Flutter MethodChannel used for casting in both directions. After init creates the
 * channel and registers the handler, each incoming call is mapped to the MethodNames enum, given
 * its arguments, passed to a single listener and answered with success(null). The outgoing invoke
 * methods send enum names with small maps and hand Flutter's replies to callbacks, decoding the
 * device-ready reply into a Media.
 */
package com.welrono.iptvplayer.channels.cast

import android.util.Log
import com.welrono.iptvplayer.core.util.file.FileUtil
import com.welrono.iptvplayer.managers.cast.model.Device
import com.welrono.iptvplayer.managers.cast.model.Media
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class CastMethodChannel {
    /**
     * Null until init; every outgoing call goes through ?. so it does nothing before then.
     */
    private var methodChannel: MethodChannel? = null
    private var methodCallsListener: ((methodName: MethodNames, arguments: Any?) -> Unit)? =
        null

    fun init(flutterEngine: FlutterEngine) {
        createMethodChannel(flutterEngine)
        registerMethodCallHandler()
    }

    private fun createMethodChannel(flutterEngine: FlutterEngine) {
        methodChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CAST_CHANNEL_NAME
        )
    }

    private fun registerMethodCallHandler() {
        methodChannel?.setMethodCallHandler(::processMethodCalls)
    }

    private fun processMethodCalls(
        methodCall: MethodCall,
        result: MethodChannel.Result
    ) {
        // Names not in MethodNames return here without calling result, so Flutter gets no reply
        // for them.
        val methodName: MethodNames = toMethodNameEnum(methodCall.method) ?: return

        Log.d(
            TAG,
            "processMethodCalls: methodName: $methodName    arguments: ${methodCall.arguments}   result: $result"
        )

        // Only the slider value carries arguments; other methods get an empty string
        val arguments = when (methodName) {
            MethodNames.sendSliderValue -> getSliderPosition(methodCall.arguments)
            else -> EMPTY_STRING
        }
        methodCallsListener?.invoke(methodName, arguments)

        // The reply is always null; Flutter learns only that the call was handled, even when no
        // listener is set.
        result.success(null)
    }

    fun addMethodCallsListener(methodCallsListener: (methodName: MethodNames, arguments: Any?) -> Unit) {
        this.methodCallsListener = methodCallsListener
    }

    /**
     * valueOf matches the exact constant name, so "sendSliderValue" maps while "SendSliderValue"
     * throws; the exception is printed and turned into null.
     */
    private fun toMethodNameEnum(methodName: String): MethodNames? {
        return try {
            MethodNames.valueOf(methodName)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun invokeOnDeviceReadyMethod(device: Device, onSuccess: (media: Media) -> Unit) {
        invokeMethod(
            MethodNames.onDeviceReady,
            arguments = toDeviceNameMap(device)
        ) {
            // Runs only on a success reply; error and notImplemented replies never reach
            // onSuccess.
            val media = toMedia(it)
            onSuccess(media)
        }
    }

    private fun toDeviceNameMap(device: Device): HashMap<String, String> =
        hashMapOf(ArgumentNameKeys.SELECTED_DEVICE_NAME_KEY to device.name)

    fun invokeMediaSuccessfullyDisconnectedMethod() {
        invokeMethod(MethodNames.mediaSuccessfullyDisconnected)
    }

    fun invokeMediaSuccessfullyPlayingMethod() {
        invokeMethod(MethodNames.mediaSuccessfullyPlaying)
    }

    fun invokeUpdatePositionMethod(position: Long) {
        invokeMethod(MethodNames.updatePosition, arguments = toPositionMap(position))
    }

    /**
     * The position is sent as a Double, e.g. 1500L becomes 1500.0.
     */
    private fun toPositionMap(position: Long): HashMap<String, Double> =
        hashMapOf(ArgumentNameKeys.POSITION_KEY to position.toDouble())

    fun invokeCheckProStatusMethod(onSuccess: (isProUser: Boolean) -> Unit) {
        // A null or non-Boolean reply counts as pro (true).
        invokeMethod(MethodNames.checkProStatus, onSuccessCallback = {
            val isProUser = it as? Boolean
            onSuccess(isProUser ?: true)
        })
    }

    fun invokeMediaSuccessfullyPausedMethod() {
        invokeMethod(MethodNames.mediaSuccessfullyPaused)
    }

    fun invokeMediaSuccessfullyFinishedMethod() {
        invokeMethod(MethodNames.mediaSuccessfullyFinished)
    }

    private fun toMedia(result: Any?): Media {
        // A reply that is not a HashMap yields an empty url and title and a start of 0;
        // watchedTime must arrive as an Int, so a Long or Double also falls back to 0.
        val argsMap = result as? HashMap<*, *>

        val url = (argsMap?.get(ArgumentNameKeys.URL_KEY) as? String).orEmpty()
        val title = (argsMap?.get(ArgumentNameKeys.TITLE_KEY) as? String).orEmpty()
        val watchedTime = (argsMap?.get(ArgumentNameKeys.WATCHED_TIME_KEY) as? Int) ?: 0
        val mimeType = FileUtil.getMimeType(url)
        return Media(url = url, title = title, mimeType = mimeType, startPosition = watchedTime)
    }


    private fun getSliderPosition(args: Any?): String {
        val argsMap = args as? HashMap<*, *>
        // Only a Double is read; a missing key or an integer-typed value gives 0.0, so the
        // listener gets "0.0", while 42.5 becomes "42.5".
        val sliderPosition = argsMap?.get(ArgumentNameKeys.SLIDER_POSITION_KEY) as? Double
        return (sliderPosition ?: 0.0).toString()
    }

    /**
     * Error and notImplemented replies are only logged, so callbacks never run for them; the
     * default callback ignores the reply.
     */
    private fun invokeMethod(
        methodName: MethodNames,
        arguments: Any? = null,
        onSuccessCallback: (arguments: Any?) -> Unit = {},
    ) {
        methodChannel?.invokeMethod(
            methodName.name,
            arguments,
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    Log.d(TAG, "$methodName   success: $result")
                    onSuccessCallback(result)
                }

                override fun error(
                    errorCode: String,
                    errorMessage: String?,
                    errorDetails: Any?
                ) {
                    Log.d(TAG, "$methodName   error: $errorMessage")
                }

                override fun notImplemented() {
                    Log.d(TAG, "$methodName   notImplemented:")
                }
            })
    }

    /**
     * Map keys shared with the Dart side for outgoing arguments and for decoding incoming
     * arguments and replies.
     */
    private object ArgumentNameKeys {
        const val SELECTED_DEVICE_NAME_KEY = "selectedDeviceName"
        const val SLIDER_POSITION_KEY = "sliderPosition"
        const val POSITION_KEY = "position"
        const val URL_KEY = "url"
        const val TITLE_KEY = "title"
        const val WATCHED_TIME_KEY = "watchedTime"
    }

    /**
     * Constant names are the wire names in both directions, through valueOf on incoming calls and
     * name on outgoing ones, so renaming one breaks matching with the Dart side.
     */
    enum class MethodNames {
        openDiscoveryScreen,
        onDeviceReady,

        mediaSuccessfullyDisconnected,
        pauseVideoButtonPressed,
        playVideoButtonPressed,
        seekForwardButtonPressed,
        seekBackwardButtonPressed,
        seekVideoButtonPressed,
        mediaSuccessfullyPlaying,
        mediaSuccessfullyPaused,
        mediaSuccessfullyFinished,
        sendSliderValue,
        updatePosition,
        stopNativePositionListener,
        checkProStatus,
    }

    private companion object {
        private const val TAG = "CastMethodChannel"
        private const val CAST_CHANNEL_NAME = "com-afl-iptv.methodchannel/android/cast"
        private const val EMPTY_STRING = ""
    }
}
