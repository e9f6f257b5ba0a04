package com.pribevik.volume_controller

import android.media.AudioManager

/**
 * The music stream's volume as a fraction of its maximum: index 8 of 15 gives 0.533...
 */
fun AudioManager.getVolume(): Double =
    getStreamVolume(AudioManager.STREAM_MUSIC).toDouble() /
        getStreamMaxVolume(AudioManager.STREAM_MUSIC)
