/*
 * Player events for the cast media. Position updates carry the current playback point in seconds.
 */
package com.welrono.iptvplayer.managers.cast.player.listeners

import com.welrono.iptvplayer.managers.cast.model.Media

interface PlayerListener {
    fun onMediaPlay(media: Media)
    fun onMediaPause(media: Media)
    fun onMediaFinish(media: Media)
    fun onMediaCurrentPositionChanged(media: Media, durationInSeconds: Long)
}
