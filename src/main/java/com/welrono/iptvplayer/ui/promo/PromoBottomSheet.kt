/*
 * Shows a promotional subscription sheet whose prices and purchase outcome are driven by the Dart
 * side of the Flutter engine held in Singleton. After inflation, onViewCreated sets the sheet's
 * minimum height, opens a method channel on that engine, registers a handler for incoming price
 * and status calls, and then asks Dart to attach its price listeners. Incoming prices are written
 * into two TextViews, and a true pro status closes the sheet. The throttled Continue button asks
 * Dart over the same channel to start the purchase flow, so every outgoing call depends on the
 * channel having been created first.
 */
package com.welrono.iptvplayer.ui.promo

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.welrono.iptvplayer.R
import com.welrono.iptvplayer.singleton.Singleton
import com.welrono.iptvplayer.ui.baseBottomSheetDialog.BaseBottomSheetDialog

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PromoBottomSheet : BaseBottomSheetDialog() {

    /**
     * Dart must use this exact channel name, and each method name below is matched by exact
     * string.
     */
    val ANDROID_PROMO_SCREEN_UPDATE_CHANNEL_NAME = "com-afl-iptv.methodchannel/android/promoUpdateHandler"
    val ADD_PRICE_LISTENERS_METHOD_NAME = "com-afl-iptv.methodchannel/android/promoAddPriceUpdateListener"
    val UPDATE_PROMO_DISCOUNT_PRICE_METHOD_NAME = "updatePromoDiscountPrice"
    val UPDATE_ANNUAL_PRICE_METHOD_NAME = "updateAnnualPrice"
    val START_PROMO_SUBSCRIPTION_PURCHASE_FLOW_METHOD_NAME = "startPromoSubscriptionPurchaseFlow"
    val PROMO_SUBSCRIPTION_PURCHASE_STATUS_METHOD_NAME = "promoSubscriptionPurchaseStatus"


    /**
     * Stays null when Singleton holds no engine; every use is a safe call, so prices then never
     * arrive and Continue does nothing.
     */
    var androidPromoScreenUpdateChannel: MethodChannel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.promo_bottom_sheet, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        setFullScreen()
        makeNotDraggable()
        addChannelMethods()
        addClickListeners()
    }

    private fun addChannelMethods() {
        Singleton.flutterEngineSingleton?.let {
            addPromoScreenUpdateChannel(it)
            // Runs after the handler is set, so prices Dart sends in response reach
            // updateYearlyPrice and updatePromoPrice instead of finding no handler.
            requestAttachPriceUpdateListener()
        }
    }

    private fun addPromoScreenUpdateChannel(flutterEngine: FlutterEngine) {
        //create method channel
        androidPromoScreenUpdateChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            ANDROID_PROMO_SCREEN_UPDATE_CHANNEL_NAME
        )

        //set method call listener to listen methods from dart side
        androidPromoScreenUpdateChannel?.setMethodCallHandler { call, result ->
            when (call.method) {
                UPDATE_ANNUAL_PRICE_METHOD_NAME -> {
                    updateYearlyPrice(call)
                    result.success(UPDATE_ANNUAL_PRICE_METHOD_NAME)
                }
                UPDATE_PROMO_DISCOUNT_PRICE_METHOD_NAME -> {
                    updatePromoPrice(call)
                    result.success(UPDATE_ANNUAL_PRICE_METHOD_NAME)
                }
                PROMO_SUBSCRIPTION_PURCHASE_STATUS_METHOD_NAME -> {
                    proStatus(call)
                    result.success(UPDATE_ANNUAL_PRICE_METHOD_NAME)
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun requestAttachPriceUpdateListener() {
        androidPromoScreenUpdateChannel?.invokeMethod(
            ADD_PRICE_LISTENERS_METHOD_NAME,
            null
        )
    }

    private fun setFullScreen() {
        // Setting minHeight lets the layout still grow beyond the screen height; view is already
        // set because this runs from onViewCreated.
        view?.findViewById<ConstraintLayout>(R.id.promoUI)?.minHeight = getScreenHeight()
    }

    private fun proStatus(call: MethodCall) {
        // Expects a map with a Boolean under "isPro"; false leaves the sheet open.
        val isPro = (call.arguments as Map<*, *>)["isPro"] as Boolean
        if (isPro) {
            dismiss()
        }
    }

    private fun updatePromoPrice(call: MethodCall) {
        try {

            // A missing key or non-String value throws here, and the catch leaves the previous
            // text shown.
            val promoPrice = (call.arguments as Map<*, *>)["promoPrice"] as String
            // Every ".00" is removed, so "$29.00" shows as "$29" while "$29.50" is unchanged.
            view?.findViewById<TextView>(R.id.tvDiscountPrice)?.text =
                promoPrice.replace(".00", "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun updateYearlyPrice(call: MethodCall) {

        try {
            // Parsed and trimmed the same way as the promo price, but written into tvPrice.
            val yearlyPrice = (call.arguments as Map<*, *>)["yearlyPrice"] as String
            view?.findViewById<TextView>(R.id.tvPrice)?.text = yearlyPrice.replace(".00", "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun addClickListeners() {
        view?.findViewById<View>(R.id.ivClose)?.setOnClickListener {
            dismiss()
        }
        view?.findViewById<View>(R.id.btnContinue)?.clickWithThrottle(1000L) {
            onContinueClick()
        }
    }

    private fun onContinueClick() {
        androidPromoScreenUpdateChannel?.invokeMethod(
            START_PROMO_SUBSCRIPTION_PURCHASE_FLOW_METHOD_NAME,
            null
        )
    }

    private fun View.clickWithThrottle(throttleTime: Long = 350L, action: () -> Unit) {
        this.setOnClickListener(object : View.OnClickListener {
            private var lastClickTime: Long = 0

            override fun onClick(v: View) {
                // lastClickTime starts at 0 and is set only after action runs, so dropped taps do
                // not extend the window: with 1000 ms, after a run at 5000 ms a tap at 5600 is
                // ignored and one at 6000 runs.
                if (SystemClock.elapsedRealtime() - lastClickTime < throttleTime) return
                else action()
                lastClickTime = SystemClock.elapsedRealtime()
            }
        })
    }
}
