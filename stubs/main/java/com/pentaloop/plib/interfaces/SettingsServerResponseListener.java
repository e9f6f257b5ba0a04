/*
 * Stand-in for the app-settings library's response listener (the library is not served).
 */
package com.pentaloop.plib.interfaces;

import androidx.annotation.Nullable;

public interface SettingsServerResponseListener {
    void onErrorResponse(@Nullable Exception exception);

    /** body: the settings as the server sent them; from: where they came from. */
    void onSuccessResponse(@Nullable String body, @Nullable String from);
}
