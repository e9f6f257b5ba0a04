/*
 * Discovery callbacks: devices appearing and disappearing, and discovery starting and stopping.
 */
package com.welrono.iptvplayer.managers.cast.discovery.listeners

import com.welrono.iptvplayer.managers.cast.model.Device

interface DiscoveryListener {
    fun onDeviceFound(device: Device)
    fun onDeviceLost(device: Device)
    fun onDiscoveryStart()
    fun onDiscoveryStop()
}
