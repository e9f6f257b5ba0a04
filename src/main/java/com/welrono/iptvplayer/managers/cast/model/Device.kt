package com.welrono.iptvplayer.managers.cast.model

/**
 * A discovered TV. ConnectSdkManager matches devices by [ipAddress].
 */
data class Device(
    val id: String,
    val name: String,
    val ipAddress: String,
    val deviceType: DeviceType
)
