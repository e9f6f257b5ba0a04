/*
 * Playback controls for a connected device. Only Seek carries an argument.
 */
package com.welrono.iptvplayer.managers.cast.enums

enum class MediaControl {
    Play,
    Pause,
    Forward,
    Backward,
    Seek
}
