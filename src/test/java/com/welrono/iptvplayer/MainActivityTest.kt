/*
 * Checks that after startup the activity is resumed and each bridge channel answers. Downloads
 * start and retry but do not implement delete. Open-screen and cast calls succeed, and only
 * openUpgradeScreen is passed back to Dart.
 */
package com.welrono.iptvplayer

import androidx.lifecycle.Lifecycle
import host.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun startsAndEachChannelAnswers() {
        assertTrue(activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        assertEquals("success: startDownload", dart.call(DartSide.DOWNLOADS, "startDownload", "1"))
        assertEquals("success: retryDownload", dart.call(DartSide.DOWNLOADS, "retryDownload", "1"))
        assertEquals("notImplemented", dart.call(DartSide.DOWNLOADS, "deleteDownload", "1"))
        assertEquals("success: null", dart.call(DartSide.OPEN_SCREEN, "openUpgradeScreen"))
        assertEquals("success: null", dart.call(DartSide.CAST, "seekVideoButtonPressed"))
        assertEquals(listOf("openUpgradeScreen"), dart.calls.map { it.method })
    }
}
