package com.pribevik.volume_controller

import android.media.AudioManager

/**
 * Allows control of the device volume.
 *
 * @property audioManager [AudioManager] instance from which to request volume
 */
class VolumeController(private val audioManager: AudioManager) {
    val volume: Double
        get() = audioManager.getVolume()

    /**
     * True only at exactly 0.0, so a volume set to zero through setVolume also counts as muted,
     * not only one set through setMute.
     */
    val isMute: Boolean
        get() = (this.volume == 0.00) // When the volume is equal to zero always return true

    private var tempMuteVolume: Double? = null

    fun setMute(isMute: Boolean, showSystemUI: Boolean) {
        if(isMute){
            if (!this.isMute) this.tempMuteVolume = this.volume //Saves the volume before mutting, unless already silent
            this.setVolume(0.0, showSystemUI)
        }else{
            // Unmuting without a saved volume leaves the volume unchanged.
            if(this.tempMuteVolume != null){
                this.setVolume(this.tempMuteVolume!!, showSystemUI) //Resests volume to non-mute setting
                this.tempMuteVolume = null //Resets tempMuteVolume to its initial state.
            }
        }
    }

    /**
     * Requests that the device change volume to the given value. If 'showSystemUI' is true, then the
     * system volume bar will be shown.
     *
     * @see AudioManager.FLAG_SHOW_UI
     *
     * @param value        the new volume to request
     * @param showSystemUI whether the system volume bar should be shown
     */
    fun setVolume(value: Double, showSystemUI: Boolean) {
        val clampedValue = value.coerceIn(0.0, 1.00)
        // Rounds with rint, half to even. With a maximum of 15, 0.5 gives 7.5 and index 8, while
        // 0.3 gives 4.5 and index 4.
        val volume = Math.rint(clampedValue * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).toInt()
        if (clampedValue != 0.00) { //If the volume is non-zero then remove the temporary mute value to prevent it from overriding the set volume.
          this.tempMuteVolume = null 
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, if (showSystemUI) AudioManager.FLAG_SHOW_UI else 0)
    }
}
