/*
 * Wraps ConnectSdkManager's connection. connect and disconnect pass straight through, and the
 * result comes back only through the listener that init registers. That listener records the
 * device and posts a ConnectionState. Without init no listener exists, so connectedDevice and the
 * posted state never change. connectedDevice follows the last callback, while
 * isSameConnectedDevice asks ConnectSdkManager and does not read this field.
 */
package com.welrono.iptvplayer.managers.cast.connection

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welrono.iptvplayer.managers.cast.connection.listeners.ConnectionListener
import com.welrono.iptvplayer.managers.cast.datasource.connectsdk.ConnectSdkManager
import com.welrono.iptvplayer.managers.cast.model.Device
import com.welrono.iptvplayer.managers.cast.states.ConnectionState

/**
 * Connection over [ConnectSdkManager]: keeps the connected device and posts [ConnectionState]
 * (callbacks arrive on IO threads).
 */
class ConnectionManager {
    private val connectionState = MutableLiveData<ConnectionState>()

    @Volatile
    private var connectedDevice: Device? = null

    fun init(context: Context) {
        ConnectSdkManager.init(context)
        ConnectSdkManager.addConnectionListener(object : ConnectionListener {
            override fun onDeviceConnected(device: Device) {
                connectedDevice = device
                // postValue is used because the callback runs off the main thread. Posts that are
                // not yet delivered collapse to the latest one.
                connectionState.postValue(ConnectionState.DeviceConnected(device))
            }

            override fun onDeviceDisconnected(device: Device?, error: String?) {
                connectedDevice = null
                // The device and error are dropped, so every disconnect posts the same state.
                connectionState.postValue(ConnectionState.DeviceDisconnected)
            }
        })
    }

    fun connect(context: Context, device: Device) {
        ConnectSdkManager.connect(device)
    }

    fun disconnect(device: Device) {
        ConnectSdkManager.disconnect(device)
    }

    fun getConnectedDevice(): Device? = connectedDevice

    fun isSameConnectedDevice(device: Device): Boolean =
        ConnectSdkManager.isSameConnectedDevice(device)

    fun getConnectionState(): LiveData<ConnectionState> = connectionState
}
