/*
 * Starts a repeated settings request through PLibManager on init and passes each Boolean result to
 * the one listener currently set.
 */
package com.welrono.iptvplayer.bridges.plib

import android.content.Context
import com.welrono.iptvplayer.managers.plib.PLibManager

object PLibBridge {
    private val pLibManager: PLibManager = PLibManager()

    private var settingsSuccessListener: ((Boolean) -> Unit)? = null

    private const val TAG = "PLibBridge"


    fun init(context: Context) {
        scheduleRequestMcaAppSettingsRepeatedly(context)
    }

    private fun scheduleRequestMcaAppSettingsRepeatedly(context: Context) {
        pLibManager.scheduleRequestMcaAppSettingsRepeatedly(context) {
            settingsSuccessListener?.invoke(it)
        }
    }


    fun addSettingsSuccessListener(settingListener: ((Boolean) -> Unit)?) {
        // Replaces any earlier listener; results that arrive while it is null are dropped, not
        // queued.
        this.settingsSuccessListener = settingListener
    }
}
