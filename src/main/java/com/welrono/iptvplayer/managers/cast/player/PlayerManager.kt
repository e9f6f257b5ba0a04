/*
 * Playback goes through ConnectSdkManager in a set order. castMedia stores the media and sends it,
 * and only then can addMediaPositionListener attach a position listener, because it does nothing
 * while no media is stored. The listener from addPlayerListener turns each player callback into a
 * PlayerState, posted from the callback thread, and drops the Media it is given. castMedia and
 * executeMediaControl return silently when the device is null. In that case nothing is sent and no
 * state is posted.
 */
package com.welrono.iptvplayer.managers.cast.player

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welrono.iptvplayer.managers.cast.datasource.connectsdk.ConnectSdkManager
import com.welrono.iptvplayer.managers.cast.enums.MediaControl
import com.welrono.iptvplayer.managers.cast.model.Device
import com.welrono.iptvplayer.managers.cast.model.Media
import com.welrono.iptvplayer.managers.cast.player.listeners.PlayerListener
import com.welrono.iptvplayer.managers.cast.states.PlayerState

/**
 * Playback over [ConnectSdkManager]: keeps the media that was cast and posts [PlayerState]
 * (callbacks arrive on IO threads). Nothing is cast or controlled without a connected device.
 */
class PlayerManager {
    private val playerState = MutableLiveData<PlayerState>()

    /**
     * Set only by castMedia and never cleared in this class.
     */
    @Volatile
    private var media: Media? = null

    fun init(context: Context) {
        ConnectSdkManager.init(context)
    }

    fun addPlayerListener() {
        ConnectSdkManager.addPlayerListener(object : PlayerListener {
            override fun onMediaPlay(media: Media) {
                playerState.postValue(PlayerState.MediaPlay)
            }

            override fun onMediaPause(media: Media) {
                playerState.postValue(PlayerState.MediaPause)
            }

            override fun onMediaFinish(media: Media) {
                playerState.postValue(PlayerState.MediaFinish)
            }

            override fun onMediaCurrentPositionChanged(media: Media, durationInSeconds: Long) {
                // The callback's durationInSeconds is passed on as the position, in seconds.
                playerState.postValue(PlayerState.MediaCurrentPosition(durationInSeconds))
            }
        })
    }

    fun castMedia(context: Context, device: Device?, media: Media) {
        device ?: return
        // Stored before casting so that a position listener added right after refers to this
        // media.
        this.media = media
        ConnectSdkManager.castMedia(device, media)
    }

    fun addMediaPositionListener() {
        media?.let { ConnectSdkManager.addMediaCurrentPositionListener(it) }
    }

    fun removeMediaPositionListener() {
        ConnectSdkManager.removeMediaCurrentPositionListener()
    }

    /**
     * Seek takes the slider's value in seconds as text ("42.5" seeks to 42 s).
     */
    fun executeMediaControl(device: Device?, mediaControl: MediaControl, data: Any?) {
        device ?: return
        when (mediaControl) {
            MediaControl.Play -> ConnectSdkManager.playMedia()
            MediaControl.Pause -> ConnectSdkManager.pauseMedia()
            MediaControl.Forward -> ConnectSdkManager.forwardMedia()
            MediaControl.Backward -> ConnectSdkManager.backwardMedia()
            // Any value is turned into text first, so null becomes "null", which fails to parse
            // and skips the seek. toLong truncates toward zero, so -0.5 seeks to 0.
            MediaControl.Seek -> data.toString().toDoubleOrNull()?.let {
                ConnectSdkManager.seekMedia(it.toLong())
            }
        }
    }

    fun getPlayerState(): LiveData<PlayerState> = playerState
}
