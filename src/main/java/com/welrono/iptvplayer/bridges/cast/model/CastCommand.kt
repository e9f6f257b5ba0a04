/*
 * Commands that CastingBridge's observer acts on. Object commands carry nothing. Data classes
 * carry the device, media, position or control that the step needs.
 */
package com.welrono.iptvplayer.bridges.cast.model

import com.welrono.iptvplayer.managers.cast.enums.MediaControl
import com.welrono.iptvplayer.managers.cast.model.Device
import com.welrono.iptvplayer.managers.cast.model.Media

/**
 * The commands CastingBridge posts to itself and acts on in its command observer.
 */
sealed class CastCommand {
    object OpenDiscoveryScreenCommand : CastCommand()
    data class ConnectOrDisconnectDeviceCommand(val device: Device) : CastCommand()
    data class SendConnectedDeviceStatusCommand(val device: Device) : CastCommand()
    object SendDisconnectedDeviceStatusCommand : CastCommand()
    data class CastMediaCommand(val media: Media) : CastCommand()
    /**
     * data is the control's argument. PlayerManager.executeMediaControl reads it only for Seek,
     * and takes the seconds from its text.
     */
    data class ExecuteMediaControl(val mediaControl: MediaControl, val data: Any? = null) : CastCommand()
    data class SendMediaCurrentPosition(val position: Long) : CastCommand()
    object SendMediaPlayingCommand : CastCommand()
    object SendMediaPausedCommand : CastCommand()
    object StopMediaPositionListener : CastCommand()
    object SendMediaFinishedCommand : CastCommand()
    data class SamsungDeviceCastingNotSupportedCommand(val device: Device) : CastCommand()
}
