/*
 * Stand-in for the TV-casting SDK's DeviceService (the SDK is not served). A kind of TV service; ID is the service name a device reports.
 */
package com.connectsdk.service;

public abstract class DeviceService {
    public enum PairingType { NONE, FIRST_SCREEN, PIN_CODE }
}
