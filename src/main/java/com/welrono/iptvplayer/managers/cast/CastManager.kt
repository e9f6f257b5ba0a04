/*
 * Acts as a single entry point for casting by building discovery, connection and player
 * sub-managers plus a coroutine scope on the IO dispatcher, then forwarding calls to them.
 * init(context) should run first: it sets up discovery, connection and player in that order, then
 * starts discovery and attaches the player listener. Playback calls ask the connection manager for
 * the connected device and pass it to the player manager. Each state is exposed as LiveData taken
 * straight from the matching sub-manager.
 */
package com.welrono.iptvplayer.managers.cast

import android.app.Activity
import android.content.Context

import androidx.lifecycle.LiveData

import com.welrono.iptvplayer.managers.cast.connection.ConnectionManager
import com.welrono.iptvplayer.managers.cast.discovery.DiscoveryManager
import com.welrono.iptvplayer.managers.cast.discovery.listeners.DiscoveryListener
import com.welrono.iptvplayer.managers.cast.enums.MediaControl
import com.welrono.iptvplayer.managers.cast.model.Device
import com.welrono.iptvplayer.managers.cast.model.Media
import com.welrono.iptvplayer.managers.cast.player.PlayerManager
import com.welrono.iptvplayer.managers.cast.states.ConnectionState
import com.welrono.iptvplayer.managers.cast.states.DiscoveryState
import com.welrono.iptvplayer.managers.cast.states.PlayerState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CastManager {
    private val TAG = "CastManager"
    private val discoveryManager: DiscoveryManager
    private val playerManager: PlayerManager
    private val connectionManager: ConnectionManager
    private val scope: CoroutineScope

    init {
        discoveryManager = DiscoveryManager()
        playerManager = PlayerManager()
        connectionManager = ConnectionManager()
        // The launching methods below return at once and hand back no result. Callers see outcomes
        // only through the state getters at the end of the class.
        scope = CoroutineScope(Dispatchers.IO)
    }

    fun init(context: Context) {
        initDiscoveryManager(context)
        initConnectionManager(context)
        initPlayerManager(context)
        // Discovery is launched on the scope, so it may begin after init has already returned.
        startDiscovery(context)
        addPlayerListener()
    }

    /**
     * Each call builds and registers a new listener object.
     */
    fun addDiscoveryListener() {
        discoveryManager.addDiscoveryListener(getDiscoveryListener())
    }

    fun addMediaPositionListener() {
        playerManager.addMediaPositionListener()
    }

    fun removeMediaPositionListener() {
        playerManager.removeMediaPositionListener()
    }

    /**
     * The data argument is passed through unchanged alongside the control.
     */
    fun executeMediaControl(mediaControl: MediaControl, data: Any?) {
        scope.launch {
            // The connected device is read inside the coroutine, when it runs, not when this
            // method is called. A connect launched just before may not have finished by then.
            playerManager.executeMediaControl(
                connectionManager.getConnectedDevice(),
                mediaControl,
                data
            )
        }
    }

    fun connect(context: Context, device: Device) {
        scope.launch {
            connectionManager.connect(context, device)
        }
    }

    fun disconnect(context: Context, device: Device) {
        scope.launch {
            connectionManager.disconnect(device)
        }
    }

    fun startDiscovery(context: Context) {
        scope.launch {
            discoveryManager.startDiscovery(context)
        }
    }

    fun stopDiscovery(context: Context) {
        scope.launch {
            discoveryManager.stopDiscovery(context)
        }
    }

    /**
     * Like executeMediaControl, the target is whatever device is connected when the coroutine
     * runs.
     */
    fun castMedia(context: Context, media: Media) {
        scope.launch {
            playerManager.castMedia(context, connectionManager.getConnectedDevice(), media)
        }
    }

    private fun initDiscoveryManager(context: Context) {
        discoveryManager.init(context)
    }

    private fun initConnectionManager(context: Context) {
        connectionManager.init(context)
    }

    private fun initPlayerManager(context: Context) {
        playerManager.init(context)
    }

    /**
     * Compares against the device currently held by the connection manager.
     */
    fun isSameConnectedDevice(device: Device): Boolean {
        return connectionManager.isSameConnectedDevice(device)
    }

    fun openDevicePicker(activity: Activity, onDeviceClick : (Device) -> Unit) {
        discoveryManager.openDevicePicker(activity, onDeviceClick)
    }

    private fun getDiscoveryListener() = object : DiscoveryListener {
        override fun onDeviceFound(device: Device) {

        }

        override fun onDeviceLost(device: Device) {

        }

        override fun onDiscoveryStart() {

        }

        override fun onDiscoveryStop() {

        }

    }

    private fun addPlayerListener() {
        playerManager.addPlayerListener()
    }

    /**
     * These return the sub-managers' own LiveData objects rather than copies, so observers follow
     * each sub-manager's updates directly.
     */
    fun getDiscoveryState(): LiveData<DiscoveryState> = discoveryManager.getDiscoveryState()

    fun getConnectionState(): LiveData<ConnectionState> = connectionManager.getConnectionState()

    fun getPlayerState(): LiveData<PlayerState> = playerManager.getPlayerState()
}
