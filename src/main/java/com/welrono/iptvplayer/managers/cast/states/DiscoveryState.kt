/*
 * Discovery events posted by DiscoveryManager. Start and stop carry nothing, while found and lost
 * carry the affected Device.
 */
package com.welrono.iptvplayer.managers.cast.states

import com.welrono.iptvplayer.managers.cast.model.Device

sealed class DiscoveryState {
    object DiscoveryStarted : DiscoveryState()
    object DiscoveryStopped : DiscoveryState()
    data class DeviceFound(val device: Device) : DiscoveryState()
    data class DeviceLost(val device: Device) : DiscoveryState()
}
