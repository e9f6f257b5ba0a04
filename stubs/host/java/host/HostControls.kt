/*
 * The host's hands on the stand-in device, for the launcher and the tests: time passing and the
 * network coming and going (Robolectric stands in for Android).
 */
package host

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** Lets [ms] pass in 20 ms slices, on the main looper's clock and for real threads alike. */
fun letTimePass(ms: Long, afterEachSlice: () -> Unit = {}) {
    var left = ms
    while (left > 0) {
        val slice = minOf(20L, left)
        Thread.sleep(slice)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
        afterEachSlice()
        left -= slice
    }
}

/** A Wi-Fi network is up, or no network at all. */
fun setNetwork(context: Context, wifi: Boolean) {
    val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
    val shadow = shadowOf(connectivityManager)
    if (!wifi) {
        shadow.setActiveNetworkInfo(null)
        return
    }
    shadow.setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            NetworkInfo.State.CONNECTED
        )
    )
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadow.setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
}
