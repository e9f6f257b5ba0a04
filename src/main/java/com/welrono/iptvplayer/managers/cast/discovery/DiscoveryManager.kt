/*
 * stateListener is the only listener handed to ConnectSdkManager. Each event it gets is first
 * posted as a DiscoveryState and then forwarded to the one outer listener set through
 * addDiscoveryListener. startDiscovery registers stateListener before starting and then reports
 * the start itself. stopDiscovery stops, unregisters, and then reports the stop itself. init must
 * run before discovery begins.
 */
package com.welrono.iptvplayer.managers.cast.discovery

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welrono.iptvplayer.managers.cast.datasource.connectsdk.ConnectSdkManager
import com.welrono.iptvplayer.managers.cast.discovery.listeners.DiscoveryListener
import com.welrono.iptvplayer.managers.cast.model.Device
import com.welrono.iptvplayer.managers.cast.states.DiscoveryState

/**
 * Discovery over [ConnectSdkManager]. Events are posted as [DiscoveryState] (they arrive on IO
 * threads) and passed on to the listener added with [addDiscoveryListener].
 */
class DiscoveryManager {
    private val discoveryState = MutableLiveData<DiscoveryState>()
    /**
     * Holds a single outer listener, and a later addDiscoveryListener replaces it. It gets events
     * whether or not anyone observes the LiveData.
     */
    private var discoveryListener: DiscoveryListener? = null

    private val stateListener = object : DiscoveryListener {
        override fun onDeviceFound(device: Device) {
            discoveryState.postValue(DiscoveryState.DeviceFound(device))
            discoveryListener?.onDeviceFound(device)
        }

        override fun onDeviceLost(device: Device) {
            discoveryState.postValue(DiscoveryState.DeviceLost(device))
            discoveryListener?.onDeviceLost(device)
        }

        override fun onDiscoveryStart() {
            discoveryState.postValue(DiscoveryState.DiscoveryStarted)
            discoveryListener?.onDiscoveryStart()
        }

        override fun onDiscoveryStop() {
            discoveryState.postValue(DiscoveryState.DiscoveryStopped)
            discoveryListener?.onDiscoveryStop()
        }
    }

    fun init(context: Context) {
        ConnectSdkManager.init(context)
    }

    fun addDiscoveryListener(discoveryListener: DiscoveryListener) {
        this.discoveryListener = discoveryListener
    }

    fun startDiscovery(context: Context) {
        // Registered before the start so that devices found straight away already reach it.
        ConnectSdkManager.addDiscoveryListener(stateListener)
        ConnectSdkManager.startDiscovery()
        // Called here instead of waiting on ConnectSdkManager, so DiscoveryStarted is posted and
        // forwarded as soon as discovery is requested.
        stateListener.onDiscoveryStart()
    }

    fun stopDiscovery(context: Context) {
        ConnectSdkManager.stopDiscovery()
        ConnectSdkManager.removeDiscoveryListener()
        // The listener is already removed, so later stop events from ConnectSdkManager no longer
        // reach it. This call is what reports the stop.
        stateListener.onDiscoveryStop()
    }

    fun openDevicePicker(activity: Activity, onDeviceClick: (Device) -> Unit) {
        ConnectSdkManager.openDefaultDevicePicker(activity, onDeviceClick)
    }

    fun getDiscoveryState(): LiveData<DiscoveryState> = discoveryState
}
