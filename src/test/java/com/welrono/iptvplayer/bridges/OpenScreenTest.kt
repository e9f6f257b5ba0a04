/*
 * Tests of the loading and promo sheets and of upgrade-screen requests, driven through the
 * open-screen and promo channels. open() and promo() call the channel and drain the main looper so
 * the sheet transactions have run. sheet() finds a sheet by fragment tag, and showing() is true
 * only while that sheet's dialog is up. The loading sheet asks the test server for settings.json
 * and then closes itself, and a promo request waits until the loading sheet has gone.
 */
package com.welrono.iptvplayer.bridges

import android.content.res.Resources
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.welrono.iptvplayer.AppTest
import com.welrono.iptvplayer.R
import com.welrono.iptvplayer.bridges.screen.OpenScreenBridge
import com.welrono.iptvplayer.singleton.Singleton
import com.welrono.iptvplayer.ui.baseBottomSheetDialog.BaseBottomSheetDialog
import com.welrono.iptvplayer.ui.bottomsheets.loading.LoadingBottomSheet as OtherVersionLoadingBottomSheet
import com.welrono.iptvplayer.ui.loading.LoadingBottomSheet
import com.welrono.iptvplayer.ui.promo.PromoBottomSheet
import host.DartSide
import host.letTimePass
import host.setNetwork
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OpenScreenTest : AppTest() {
    private fun open(method: String) {
        assertEquals("success: null", dart.call(DartSide.OPEN_SCREEN, method))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun sheet(tag: String) =
        controller.get().supportFragmentManager.findFragmentByTag(tag) as BaseBottomSheetDialog?

    private fun showing(tag: String) = sheet(tag)?.dialog?.isShowing == true

    private fun promo(method: String, key: String, value: Any) {
        dart.call(DartSide.PROMO, method, hashMapOf(key to value))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun showPromoSheet(): View {
        PromoBottomSheet().show(activity.supportFragmentManager, "promoScreen")
        shadowOf(Looper.getMainLooper()).idle()
        // requireView fails the test if the sheet has no view.
        return sheet("promoScreen")!!.requireView()
    }

    /** The sheet reached 100 on the settings answer and went 1.5 s later. */
    private fun assertLoadingSheetCompletesAndGoes(sheet: LoadingBottomSheet) {
        passUntil { sheet.progressBar?.progress == 100 }
        // At 1400 ms after completion the sheet still shows. At 1600 ms it is gone, which brackets
        // the delay.
        letTimePass(1400)
        assertTrue(showing("loadingScreen"))
        letTimePass(200)
        assertFalse(showing("loadingScreen"))
        // The flag is reset once the sheet's view is gone.
        assertEquals(false, Singleton.isLoadingScreenOnScreen.value)
    }

    @Test
    fun loadingSheetShowsFullScreenWhileTheSettingsAreAskedFor() {
        // An empty JSON object is enough for the settings request to succeed.
        File(www, "settings.json").writeText("{}")
        open("openLoadingScreenAndroid")

        val sheet = sheet("loadingScreen") as LoadingBottomSheet
        assertTrue(sheet.dialog!!.isShowing)
        // Expanded, not draggable, and the layout's minimum height equals the full screen height.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.bottomSheetBehavior.state)
        assertFalse(sheet.bottomSheetBehavior.isDraggable)
        assertEquals(
            Resources.getSystem().displayMetrics.heightPixels,
            sheet.requireView().requireViewById<ConstraintLayout>(R.id.loadingUI).minHeight
        )
        assertEquals(true, Singleton.isLoadingScreenOnScreen.value)
        assertLoadingSheetCompletesAndGoes(sheet)
        // Exactly one request, for settings.json with the app's query parameters.
        assertEquals(listOf("GET /settings.json?appId=com.welrono.iptvplayer.new&version=1.3.11"), server.requests)
    }

    @Test
    fun withNoSettingsServerTheLoadingSheetCompletesAndGoesAlike() {
        // Closing the server first makes the settings request fail.
        server.close()
        open("openLoadingScreenAndroid")
        assertLoadingSheetCompletesAndGoes(sheet("loadingScreen") as LoadingBottomSheet)
    }

    @Test
    fun aLoadingSheetWhoseActivityIsRecreatedBeforeItGoesDoesNotCrash() {
        File(www, "settings.json").writeText("{}")
        open("openLoadingScreenAndroid")
        passUntil { (sheet("loadingScreen") as LoadingBottomSheet).progressBar?.progress == 100 }
        // Recreated after progress reaches 100 but before the delayed dismissal. A crash there
        // would be caught by AppTest and fail the test.
        controller.recreate()
        letTimePass(2000)
        assertFalse(showing("loadingScreen"))
    }

    @Test
    fun sheetsThatCollapseAsTheAppGoesToTheBackgroundGoWithoutACrash() {
        val promo = PromoBottomSheet()
        val otherVersionLoading = OtherVersionLoadingBottomSheet()
        val sheets = listOf(promo, otherVersionLoading)
        // Shown with no tag, so only the references in sheets can reach them.
        sheets.forEach { it.show(activity.supportFragmentManager, null) }
        shadowOf(Looper.getMainLooper()).idle()
        promo.bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        otherVersionLoading.bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        // Both sheets are collapsed, then the activity goes to the background and comes back. A
        // null dialog afterwards means each sheet was dismissed.
        controller.pause().stop()
        letTimePass(500)
        controller.start().resume()
        letTimePass(100)
        sheets.forEach { assertNull(it.dialog) }
    }

    @Test
    fun promoSheetOpensWhenTheLoadingSheetHasGoneAndClosesForAPro() {
        // The promo sheet needs a network, so Wi-Fi is reported here.
        setNetwork(activity, wifi = true)
        File(www, "settings.json").writeText("{}")
        open("openLoadingScreenAndroid")
        open("openPromoScreenAndroid")
        // The promo request comes while the loading sheet is up, so no promo sheet exists yet.
        assertNull(sheet("promoScreen"))

        passUntil { showing("promoScreen") }
        assertFalse(showing("loadingScreen"))
        // The pending flag is cleared once the promo sheet opens.
        assertFalse(Singleton.shouldOpenPromoScreen)
        // Opening the sheet asks Dart for price updates, and no other call reaches Dart.
        assertEquals(listOf("com-afl-iptv.methodchannel/android/promoAddPriceUpdateListener"), dart.calls.map { it.method })
        val view = sheet("promoScreen")!!.requireView()
        promo("updateAnnualPrice", "yearlyPrice", "59.00")
        // 59.00 is shown as 59.
        assertEquals("59", view.requireViewById<TextView>(R.id.tvPrice).text.toString())
        view.requireViewById<View>(R.id.btnContinue).performClick()
        // Continue starts one purchase flow in Dart.
        assertEquals(1, dart.calls("startPromoSubscriptionPurchaseFlow").size)
        promo("promoSubscriptionPurchaseStatus", "isPro", true)
        // A true isPro status closes the sheet.
        assertFalse(showing("promoScreen"))
    }

    @Test
    fun offlineThePromoSheetDoesNotOpenAndTheRequestIsDropped() {
        setNetwork(activity, wifi = false)
        open("openLoadingScreenAndroid")
        open("openPromoScreenAndroid")
        // Offline, the loading sheet still goes, but afterwards no promo sheet appears and the
        // pending request is not kept.
        passUntil { !showing("loadingScreen") }
        letTimePass(200)
        assertNull(sheet("promoScreen"))
        assertFalse(Singleton.shouldOpenPromoScreen)
    }

    @Test
    fun pricesDropTheirZeroCentsAndAPriceThatIsNoTextLeavesTheOldOne() {
        val view = showPromoSheet()
        promo("updatePromoDiscountPrice", "promoPrice", "29.99")
        promo("updateAnnualPrice", "yearlyPrice", "1,200.00")
        promo("updateAnnualPrice", "yearlyPrice", 59)
        assertEquals("29.99", view.requireViewById<TextView>(R.id.tvDiscountPrice).text.toString())
        // 29.99 keeps its cents, and 1,200.00 drops .00 to become 1,200. The Int 59 is not text,
        // so 1,200 stays.
        assertEquals("1,200", view.requireViewById<TextView>(R.id.tvPrice).text.toString())
    }

    @Test
    fun continueIsThrottledForASecond() {
        val button = showPromoSheet().requireViewById<View>(R.id.btnContinue)
        letTimePass(1000) // the throttle counts from 0, so the clock must be past a second first
        // The click at 1000 ms counts, the one at 1500 ms falls within a second and is ignored,
        // and the one at 2000 ms counts again.
        button.performClick()
        letTimePass(500)
        button.performClick()
        assertEquals(1, dart.calls("startPromoSubscriptionPurchaseFlow").size)
        letTimePass(500)
        button.performClick()
        assertEquals(2, dart.calls("startPromoSubscriptionPurchaseFlow").size)
    }

    @Test
    fun onlyAProStatusOrTheCloseIconClosesThePromoSheet() {
        val view = showPromoSheet()
        // A false status leaves the sheet open.
        promo("promoSubscriptionPurchaseStatus", "isPro", false)
        assertTrue(showing("promoScreen"))
        // The close icon dismisses the sheet.
        view.requireViewById<View>(R.id.ivClose).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(showing("promoScreen"))
    }

    @Test
    fun upgradeScreenRequestsFromDartAndFromNativeCodeReachDart() {
        open("openUpgradeScreen")
        OpenScreenBridge.openPremiumScreen()
        // The Dart-side request and the native OpenScreenBridge.openPremiumScreen each produce one
        // openUpgradeScreen call to Dart.
        assertEquals(listOf("openUpgradeScreen", "openUpgradeScreen"), dart.calls.map { it.method })
    }
}
