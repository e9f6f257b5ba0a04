/*
 * Connects native Android code and Dart over one named Flutter MethodChannel that carries
 * screen-open requests in both directions. init must run first, because it builds the channel on
 * the engine's binary messenger and installs the incoming handler. Until then,
 * invokeOpenPremiumScreenMethod does nothing, because methodChannel is still null. Outgoing calls
 * send an enum name and only log Dart's reply. Incoming method strings are mapped to MethodNames,
 * handed to the single registered listener and answered with success(null).
 */
package com.welrono.iptvplayer.channels.screen

import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class OpenScreenMethodChannel {
    private var methodChannel: MethodChannel? = null
    private var methodCallsListener: ((methodName: MethodNames) -> Unit)? = null
    companion object {
        private const val TAG = "OpenScreenMethodChannel"
        private const val CHANNEL_NAME = "com-afl-iptv.methodchannel/Android/OpenScreen"
    }
    fun init(flutterEngine: FlutterEngine) {
        createMethodChannel(flutterEngine)
        registerMethodCallHandler()
    }
    fun invokeOpenPremiumScreenMethod() {
        invokeMethod(MethodNames.openUpgradeScreen)
    }
    fun addMethodCallsListener(listener: (methodName: MethodNames) -> Unit) {
        // Only one listener is kept, and each call replaces the previous one; calls that arrive
        // before any listener is set are still answered but not forwarded.
        methodCallsListener = listener;
    }
    private fun createMethodChannel(flutterEngine: FlutterEngine) {
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger,CHANNEL_NAME)
    }
    private fun invokeMethod(
        methodName: MethodNames,
        arguments: Any? = null,
        onSuccessCallback: ((result: Any?) -> Unit)? = null
    ) {
        // The enum constant's name is the wire method name, so renaming a constant changes what
        // Dart must handle.
        methodChannel?.invokeMethod(
            methodName.name, arguments,
            object : MethodChannel.Result {
                override fun error(
                    errorCode: String, errorMessage: String?,
                    errorDetails: Any?,
                ) {
                    Log.d(TAG,"${methodName.name}   error: $errorMessage")
                }

                override fun notImplemented() {
                    Log.d(TAG,"${methodName.name}   notImplemented:")
                }

                override fun success(result: Any?) {
                    Log.d(TAG,"${methodName.name}   success: $result")
                    onSuccessCallback?.invoke(result);
                }
            }
        )
    }
    private fun registerMethodCallHandler() {
        methodChannel?.setMethodCallHandler { call,  result ->
            processMethodCalls(call,result)
        }
    }
    private fun processMethodCalls(call: MethodCall, result: MethodChannel.Result) {
        val methodNameEnum = call.method.toMethodNameEnum();
        // Names with no matching constant return here without answering through result.
        methodNameEnum ?: return
        Log.d(TAG,"processMethodCalls: $methodNameEnum")
        methodCallsListener?.invoke(methodNameEnum);
        result.success(null);
    }
    private fun String.toMethodNameEnum(): MethodNames? {
        return try {
            // valueOf needs an exact, case-sensitive match, so "openUpgradeScreen" resolves while
            // "OpenUpgradeScreen" throws and maps to null.
            MethodNames.valueOf(this)
        } catch (e: Exception) {
            e.printStackTrace()
            null;
        }
    }
    enum class MethodNames {
        openLoadingScreenAndroid,
        openPromoScreenAndroid,openUpgradeScreen
    }
}
