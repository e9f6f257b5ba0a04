/*
 * Stand-in for the TV-casting SDK's DLNAService (the SDK is not served). Devices of this service report the name "DLNA".
 */
package com.connectsdk.service;

public class DLNAService extends DeviceService {
    public static final String ID = "DLNA";
}
