/*
 * Stand-in for the app-settings library (not served). getMCAAppSettings really GETs the settings over
 * HTTP with OkHttp, from the URL in the system property "plib.settings.url" (the host points it at
 * this machine), with appId and version as query parameters. It answers on the main thread: the
 * body on a 2xx reply, otherwise an error (no URL set, a bad URL, a failed request or another code).
 */
package com.pentaloop.plib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import com.pentaloop.plib.interfaces.SettingsServerResponseListener;
import java.io.IOException;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class PLibMCAApi {
    public static final String SETTINGS_URL_PROPERTY = "plib.settings.url";

    private PLibMCAApi() {
    }

    public static void getMCAAppSettings(Context context, String appId, String version,
                                         SettingsServerResponseListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        String settingsUrl = System.getProperty(SETTINGS_URL_PROPERTY);
        HttpUrl url = settingsUrl == null ? null : HttpUrl.parse(settingsUrl);
        if (url == null) {
            IOException error = new IOException("no settings URL in " + SETTINGS_URL_PROPERTY);
            main.post(() -> listener.onErrorResponse(error));
            return;
        }
        Request request = new Request.Builder()
                .url(url.newBuilder()
                        .addQueryParameter("appId", appId)
                        .addQueryParameter("version", version)
                        .build())
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                main.post(() -> listener.onErrorResponse(e));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try (Response r = response) {
                    if (r.isSuccessful()) {
                        String body = r.body().string();
                        main.post(() -> listener.onSuccessResponse(body, "server"));
                    } else {
                        IOException error = new IOException("settings server answered " + r.code());
                        main.post(() -> listener.onErrorResponse(error));
                    }
                } catch (IOException e) {
                    main.post(() -> listener.onErrorResponse(e));
                }
            }
        });
    }
}
