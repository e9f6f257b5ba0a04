/*
 * Robolectric tests of VolumeController on the test application's real AudioManager. Each test
 * sets a fraction or mute state and then reads the music stream's raw index, whose maximum here is
 * 15.
 */
package com.pribevik.volume_controller

import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VolumeControllerTest {
    private val audioManager =
        RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!
    private val controller = VolumeController(audioManager)

    private fun index() = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    @Test
    fun setsReadsMutesAndRestoresTheMusicVolume() {
        controller.setVolume(0.5, false)
        // 0.5 of 15 is 7.5, which rounds to 8, the even neighbour.
        assertEquals(8, index())
        assertEquals(8 / 15.0, controller.volume, 1e-9)
        assertFalse(controller.isMute)

        // Muting drops the index to 0, and unmuting restores the 8 that was there before muting.
        controller.setMute(true, false)
        assertEquals(0, index())
        assertTrue(controller.isMute)
        controller.setMute(false, false)
        assertEquals(8, index())
    }

    @Test
    fun volumeRoundsHalfToEvenAndIsClampedToZeroToOne() {
        controller.setVolume(0.3, false)
        // 0.3 of 15 is 4.5, which rounds down to 4, the even neighbour, while 1.7 and -0.2 are
        // clamped to 15 and 0.
        assertEquals(4, index())
        controller.setVolume(1.7, false)
        assertEquals(15, index())
        controller.setVolume(-0.2, false)
        assertEquals(0, index())
    }

    @Test
    fun unmutingWithNothingStoredOrAfterANewVolumeChangesNothing() {
        controller.setVolume(0.5, false)
        // Unmuting without a prior mute leaves the index at 8.
        controller.setMute(false, false)
        assertEquals(8, index())

        controller.setMute(true, false)
        // A volume set while muted replaces the one held for unmuting: 0.2 of 15 is 3, and the
        // unmute keeps 3.
        controller.setVolume(0.2, false)
        controller.setMute(false, false)
        assertEquals(3, index())
    }
}
