/*
 * Stand-in for the TV-casting SDK's CastService (the SDK is not served). Devices of this service report the name "Chromecast".
 */
package com.connectsdk.service;

public class CastService extends DeviceService {
    public static final String ID = "Chromecast";
}
