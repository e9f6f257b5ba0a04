/*
 * End-to-end casting tests. tv() registers a ConnectableDevice with ConnectSDK's DiscoveryManager,
 * and Dart calls on the cast channel drive CastingBridge. The tests check the picker dialog,
 * Dart's recorded calls and the device's own state. connect() picks a TV and waits until Dart
 * hears that media is playing, answering onDeviceReady with a movie from the test server unless
 * the test set another answer. leaveTheTvs pauses, disconnects and removes every TV and switches
 * premium casting off, so no state carries into the next test.
 */
package com.welrono.iptvplayer.bridges

import android.os.Looper
import android.widget.ListView
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.service.CastService
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.command.ServiceCommandError
import com.welrono.iptvplayer.AppTest
import com.welrono.iptvplayer.bridges.cast.CastingBridge
import host.DartSide
import host.letTimePass
import host.shownPicker
import host.tapPickerItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class CastingTest : AppTest() {
    /**
     * Every TV made by tv(), so that leaveTheTvs can disconnect and unregister each one.
     */
    private val tvs = mutableListOf<ConnectableDevice>()

    private fun tv(name: String, address: String) =
        ConnectableDevice(address, name, address, CastService.ID).also {
            tvs += it
            // Registering it with ConnectSDK's discovery manager is what lists it in the picker
            // that pick() reads.
            DiscoveryManager.getInstance().addDevice(it)
        }

    /**
     * CastingBridge posts its commands to a LiveData, where a later post replaces one not yet run,
     * so the main looper is drained before Dart's call and the call's command is run at once.
     */
    private fun cast(method: String, arguments: Any? = null) {
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("success: null", dart.call(DartSide.CAST, method, arguments))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pick(tv: ConnectableDevice) {
        cast("openDiscoveryScreen")
        val list = shadowOf(shownPicker()!!).view as ListView
        // The item is matched by identity with the ConnectableDevice, not by name or position, and
        // the tap must succeed.
        assertTrue(tapPickerItem((0 until list.adapter.count).first { list.adapter.getItem(it) === tv }))
        // Gives the pick's command time to run.
        letTimePass(200)
    }

    private fun media(url: String = "${server.baseUrl}/movie.mp4") =
        hashMapOf("url" to url, "title" to "Movie", "watchedTime" to 0)

    private fun connect(tv: ConnectableDevice) {
        // putIfAbsent keeps any onDeviceReady answer the test set beforehand.
        dart.answers.putIfAbsent("onDeviceReady", media())
        pick(tv)
        passUntil { dart.calls("mediaSuccessfullyPlaying").isNotEmpty() }
    }

    /**
     * The position argument of each updatePosition call, in seconds.
     */
    private fun positions() = dart.calls("updatePosition").map { (it as Map<*, *>)["position"] }

    /** Where the TV's player stands, in milliseconds. */
    private fun ConnectableDevice.position(): Long {
        // The listener's result is read right after the call, so only an answer given within
        // getPosition counts. If there is none, or getPosition fails, -1 is returned.
        var position = -1L
        getCapability(MediaControl::class.java)!!.getPosition(object : MediaControl.PositionListener {
            override fun onSuccess(positionMillis: Long) {
                position = positionMillis
            }

            override fun onError(error: ServiceCommandError) {}
        })
        return position
    }

    @After
    fun leaveTheTvs() {
        // Paused before the disconnects, while the bridge still has a connected device to send it
        // to.
        if (tvs.any { it.isConnected }) cast("pauseVideoButtonPressed")
        tvs.forEach {
            if (it.isConnected) it.disconnect()
            DiscoveryManager.getInstance().removeDevice(it)
        }
        letTimePass(200)
        // Premium casting is held in CastingBridge beyond a single test, so it is switched off
        // again.
        CastingBridge.updateShouldCastPremium(false)
    }

    @Test
    fun aPickedTvConnectsPlaysWhatDartAnswersAndReportsItsPosition() {
        val tv = tv("Living Room TV", "127.0.0.2")
        cast("openDiscoveryScreen")
        assertEquals("Discovered Devices", shadowOf(shownPicker()!!).title)
        // Opening the picker alone connects nothing. It is dismissed before connect() opens it
        // again.
        shownPicker()!!.dismiss()

        connect(tv)
        // Three or more updates show that the position listener is running.
        passUntil { positions().size >= 3 }
        assertTrue(tv.isConnected)
        // onDeviceReady carries only the picked TV's name.
        assertEquals(hashMapOf("selectedDeviceName" to "Living Room TV"), dart.calls("onDeviceReady").single())
        assertEquals("${server.baseUrl}/movie.mp4", tv.playingMedia.url)
        assertEquals("Movie", tv.playingMedia.title)
        // Dart's answer has no mime type, so video/mp4 comes from the url's .mp4 extension.
        assertEquals("video/mp4", tv.playingMedia.mimeType)
        val seconds = positions().map { it as Double }
        // Positions never go backwards while the media is playing.
        assertEquals(seconds.sorted(), seconds)
        assertTrue(seconds.last() >= 1.0)
    }

    @Test
    fun pickingTheConnectedTvAgainDisconnectsIt() {
        val tv = tv("Kitchen TV", "127.0.0.3")
        connect(tv)
        // Picking the connected TV a second time disconnects it instead of connecting.
        pick(tv)
        passUntil { dart.calls("mediaSuccessfullyDisconnected").isNotEmpty() }
        assertFalse(tv.isConnected)
        val updates = positions().size
        letTimePass(1500)
        // No update arrives in the 1.5 s after the disconnect, so the position listener has
        // stopped.
        assertEquals(updates, positions().size)
    }

    @Test
    fun aSamsungTvIsRefusedWithAToast() {
        // Only the name marks this as a Samsung TV. The bridge refuses it before connecting or
        // asking Dart.
        val tv = tv("Bedroom SAMSUNG Q80", "127.0.0.4")
        pick(tv)
        assertEquals("Samsung devices will be added soon", ShadowToast.getTextOfLatestToast())
        assertFalse(tv.isConnected)
        assertTrue(dart.calls("onDeviceReady").isEmpty())
    }

    @Test
    fun withPremiumCastingOnlyDartsProAnswerLetsAPickConnect() {
        val tv = tv("Hall TV", "127.0.0.5")
        CastingBridge.updateShouldCastPremium(true)
        dart.answers["checkProStatus"] = false
        pick(tv)
        assertFalse(tv.isConnected)
        // With premium casting on and Dart answering false, the pick stops after checkProStatus
        // and opens the upgrade screen.
        assertEquals(listOf("checkProStatus", "openUpgradeScreen"), dart.calls.map { it.method })

        dart.calls.clear()
        dart.answers.remove("checkProStatus")
        // With no answer for checkProStatus, the pick stops at that call and nothing else is
        // asked.
        pick(tv)
        letTimePass(300)
        assertFalse(tv.isConnected)
        assertEquals(listOf("checkProStatus"), dart.calls.map { it.method })

        dart.answers["checkProStatus"] = true
        // Only a true answer lets the pick connect.
        connect(tv)
        assertTrue(tv.isConnected)
    }

    @Test
    fun controlsSeekTenSecondsEitherWayOrToTheSlidersSecond() {
        val tv = tv("Den TV", "127.0.0.6")
        connect(tv)
        cast("pauseVideoButtonPressed")
        passUntil { dart.calls("mediaSuccessfullyPaused").isNotEmpty() }
        // The paused position in milliseconds, from which the seeks below are measured.
        val paused = tv.position()
        val updates = positions().size
        letTimePass(1500)
        // A paused player sends no position updates.
        assertEquals(updates, positions().size)

        cast("seekForwardButtonPressed")
        // Forward moves by 10 s, which is 10_000 ms, and backward returns to the paused point.
        passUntil { tv.position() == paused + 10_000 }
        cast("seekBackwardButtonPressed")
        passUntil { tv.position() == paused }
        cast("sendSliderValue", hashMapOf("sliderPosition" to 42.5))
        // The slider's 42.5 s truncates to 42 s, which is 42_000 ms.
        passUntil { tv.position() == 42_000L }

        cast("playVideoButtonPressed")
        // Resuming sends a second mediaSuccessfullyPlaying and restarts the updates, which now run
        // on from the 42 s seek.
        passUntil { dart.calls("mediaSuccessfullyPlaying").size == 2 && positions().size > updates }
        assertTrue((positions().last() as Double) >= 42.0)
    }

    @Test
    fun afterStopNativePositionListenerTheNextPickAsksDartAgainAndTheOneAfterDisconnects() {
        val tv = tv("Office TV", "127.0.0.7")
        connect(tv)
        cast("stopNativePositionListener")
        // The 1.1 s lets any update already due arrive, and none follow in the next 1.5 s.
        letTimePass(1100)
        val updates = positions().size
        letTimePass(1500)
        assertEquals(updates, positions().size)

        pick(tv)
        // The first pick after the stop asks Dart with onDeviceReady again and stays connected.
        passUntil { dart.calls("onDeviceReady").size == 2 }
        assertTrue(tv.isConnected)
        // The pick after that disconnects.
        pick(tv)
        passUntil { dart.calls("mediaSuccessfullyDisconnected").isNotEmpty() }
        assertFalse(tv.isConnected)
    }

    @Test
    fun oddMediaAndSliderValuesFallBackToEmptyTextAndZero() {
        val tv = tv("Attic TV", "127.0.0.8")
        // An answer with only a url: no title, mimeType or watchedTime.
        dart.answers["onDeviceReady"] = hashMapOf("url" to "${server.baseUrl}/live")
        connect(tv)
        // The missing title and mime type become empty text, and /live has no extension to take a
        // type from.
        assertEquals("", tv.playingMedia.title)
        assertEquals("", tv.playingMedia.mimeType)

        cast("pauseVideoButtonPressed")
        passUntil { dart.calls("mediaSuccessfullyPaused").isNotEmpty() }
        cast("seekForwardButtonPressed")
        // At least 10 s, because the paused point is not read in this test.
        passUntil { tv.position() >= 10_000 }
        // An Int slider value does not seek to 42. The player ends at 0.
        cast("sendSliderValue", hashMapOf("sliderPosition" to 42))
        passUntil { tv.position() == 0L }
    }
}
