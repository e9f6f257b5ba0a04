/*
 * Stand-in for the TV-casting SDK's ResponseListener (the SDK is not served). The answer to a TV's command.
 */
package com.connectsdk.service.capability.listeners;

import com.connectsdk.service.command.ServiceCommandError;

public interface ResponseListener<T> {
    void onSuccess(T object);

    void onError(ServiceCommandError error);
}
