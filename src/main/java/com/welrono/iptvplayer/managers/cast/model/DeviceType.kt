/*
 * Kinds of cast target, recorded in a Device's deviceType.
 */
package com.welrono.iptvplayer.managers.cast.model

enum class DeviceType {
    Chromecast,
    LG,
    Unknown
}
