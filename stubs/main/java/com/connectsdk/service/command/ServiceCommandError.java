/*
 * Stand-in for the TV-casting SDK's ServiceCommandError (the SDK is not served). The error a TV's command reports.
 */
package com.connectsdk.service.command;

public class ServiceCommandError extends Exception {
    public ServiceCommandError(String message) {
        super(message);
    }
}
