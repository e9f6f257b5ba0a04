package com.welrono.iptvplayer.managers.cast.model

/**
 * What Dart answers to onDeviceReady; [startPosition] is its watchedTime.
 */
data class Media(
    val url: String,
    val title: String,
    val mimeType: String,
    val startPosition: Int
)
