/*
 * Stand-in for the TV-casting SDK's CastDiscoveryProvider (the SDK is not served): registered beside its
 * service; the finding is done by DiscoveryManager.
 */
package com.connectsdk.discovery.provider;

public class CastDiscoveryProvider {
}
