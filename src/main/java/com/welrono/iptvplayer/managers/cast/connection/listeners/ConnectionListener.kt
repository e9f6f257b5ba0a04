/*
 * Connection callbacks. A disconnect may arrive without a device, with optional error text.
 */
package com.welrono.iptvplayer.managers.cast.connection.listeners

import com.welrono.iptvplayer.managers.cast.model.Device

interface ConnectionListener {
    fun onDeviceConnected(device: Device)
    fun onDeviceDisconnected(device: Device?, error: String?)
}
