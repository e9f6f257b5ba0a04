/*
 * Connects an open-screen method channel from Flutter to native bottom sheets on a
 * FlutterFragmentActivity. A loading request shows the loading sheet at once, and an upgrade
 * request is sent back to Flutter over the channel. A promo request only sets a flag in Singleton.
 * The promo sheet opens later, when the observed loading-screen state is false while the flag is
 * set, and only if a cellular, Wi-Fi or Ethernet network is active.
 */
package com.welrono.iptvplayer.bridges.screen

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.welrono.iptvplayer.channels.screen.OpenScreenMethodChannel
import com.welrono.iptvplayer.singleton.Singleton
import com.welrono.iptvplayer.ui.loading.LoadingBottomSheet
import com.welrono.iptvplayer.ui.promo.PromoBottomSheet
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine

object OpenScreenBridge {
    private var methodChannel: OpenScreenMethodChannel = OpenScreenMethodChannel()

    private const val TAG = "OpenScreenBridge"
    private const val TAG_LOADING_SCREEN = "loadingScreen"
    private const val TAG_PROMO_SCREEN = "promoScreen"


    fun init(activity: FlutterFragmentActivity, flutterEngine: FlutterEngine) {
        initMethodChannel(flutterEngine)
        addMethodCallsListener(activity)
        addIsLoadingScreenOnScreenObserver(activity)
    }

    private fun initMethodChannel(flutterEngine: FlutterEngine) {
        methodChannel.init(flutterEngine)
    }

    private fun addMethodCallsListener(activity: FlutterFragmentActivity) {
        // The when has no else branch, so any method name not listed here does nothing.
        methodChannel.addMethodCallsListener { methodName ->
            when (methodName) {
                OpenScreenMethodChannel.MethodNames.openLoadingScreenAndroid -> {
                    openLoadingBottomSheet(activity)
                }
                OpenScreenMethodChannel.MethodNames.openPromoScreenAndroid -> {
                    // Setting the flag opens nothing by itself; openPromoScreenIfCan reads it only
                    // when the observed loading-screen state next emits.
                    Singleton.shouldOpenPromoScreen = true
                }

                OpenScreenMethodChannel.MethodNames.openUpgradeScreen -> {
                    openPremiumScreen()
                }
            }
        }
    }

    private fun addIsLoadingScreenOnScreenObserver(activity: FlutterFragmentActivity) {
        Singleton.isLoadingScreenOnScreen.observe(activity) {
            openPromoScreenIfCan(it, activity)
        }
    }


    private fun openLoadingBottomSheet(activity: FlutterFragmentActivity) {
        LoadingBottomSheet().apply {
            show(activity.supportFragmentManager, TAG_LOADING_SCREEN)
        }
    }

    private fun openPromoBottomSheet(activity: FlutterFragmentActivity) {
        if (!isInternetAvailable(activity)) return

        PromoBottomSheet().show(activity.supportFragmentManager, TAG_PROMO_SCREEN)
    }

    private fun openPromoScreenIfCan(
        isLoadingScreenOnScreen: Boolean,
        activity: FlutterFragmentActivity
    ) {
        // Example: state false with the flag true opens the sheet and clears the flag, while state
        // true leaves the flag set for a later emission.
        if (!isLoadingScreenOnScreen && Singleton.shouldOpenPromoScreen) {
            openPromoBottomSheet(activity)
            // The flag is cleared even when openPromoBottomSheet returned early for lack of
            // network, so a request made while offline is dropped.
            Singleton.shouldOpenPromoScreen = false
        }
    }

    /**
     * Checks only the active network's transports: null capabilities, meaning no active network,
     * give false, and so does any transport other than cellular, Wi-Fi or Ethernet.
     */
    private fun isInternetAvailable(activity: FlutterFragmentActivity): Boolean {
        val connectivityManager =
            activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val networkCapabilities = connectivityManager.getNetworkCapabilities(
            connectivityManager.activeNetwork
        )

        if (networkCapabilities != null) {
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return true
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return true
            }
            if (networkCapabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_ETHERNET
                )
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Public, so other native code can ask the Flutter side to open the premium screen; an
     * openUpgradeScreen call from Flutter also ends up here.
     */
    fun openPremiumScreen() {
        methodChannel.invokeOpenPremiumScreenMethod()
    }

}
