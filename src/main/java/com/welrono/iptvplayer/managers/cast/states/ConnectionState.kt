/*
 * Connection outcomes posted by ConnectionManager. Only a connection carries its device.
 */
package com.welrono.iptvplayer.managers.cast.states

import com.welrono.iptvplayer.managers.cast.model.Device

sealed class ConnectionState {
    data class DeviceConnected(val device: Device) : ConnectionState()
    object DeviceDisconnected : ConnectionState()
}
