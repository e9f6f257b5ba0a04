/*
 * Stand-in for Flutter's BinaryMessenger (not served). It routes method calls by channel name, with
 * no codec: values pass as they are. A Dart call (callNative) goes to the native handler set for its
 * channel; a native invokeMethod goes to the Dart side's handler for that channel, which the host
 * sets with setDartHandler. With no handler the caller gets notImplemented. As Flutter's engine does,
 * a RuntimeException thrown by a native handler is logged and answers that Dart call with an error
 * (code "error", the exception's message); the app goes on.
 */
package io.flutter.plugin.common;

import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> nativeHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    void setNativeHandler(@NonNull String channel, @Nullable MethodChannel.MethodCallHandler handler) {
        nativeHandlers.put(channel, handler);
    }

    /** Called by the host's Dart side: sets how Dart answers native calls on this channel. */
    public void setDartHandler(@NonNull String channel, @Nullable MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** Called by the host's Dart side: a Dart call of a native method. */
    public void callNative(@NonNull String channel, @NonNull String method, @Nullable Object arguments,
                           @NonNull MethodChannel.Result result) {
        try {
            dispatch(nativeHandlers.get(channel), method, arguments, result);
        } catch (RuntimeException e) {
            Log.e("MethodChannel#" + channel, "Failed to handle method call", e);
            result.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
    }

    void callDart(@NonNull String channel, @NonNull String method, @Nullable Object arguments,
                  @Nullable MethodChannel.Result result) {
        dispatch(dartHandlers.get(channel), method, arguments, result);
    }

    private static void dispatch(@Nullable MethodChannel.MethodCallHandler handler, String method,
                                 Object arguments, @Nullable MethodChannel.Result result) {
        MethodChannel.Result reply = result != null ? result : IGNORED;
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
    }

    private static final MethodChannel.Result IGNORED = new MethodChannel.Result() {
        @Override
        public void success(@Nullable Object result) {
        }

        @Override
        public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
        }

        @Override
        public void notImplemented() {
        }
    };
}
