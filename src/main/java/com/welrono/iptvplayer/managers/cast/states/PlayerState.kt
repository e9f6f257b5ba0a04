/*
 * Playback events that PlayerManager posts from player callbacks. Only the position update carries
 * data.
 */
package com.welrono.iptvplayer.managers.cast.states

sealed class PlayerState {
    object MediaPlay : PlayerState()
    object MediaPause : PlayerState()
    object MediaFinish : PlayerState()
    /** [position] in seconds. */
    data class MediaCurrentPosition(val position: Long) : PlayerState()
}
