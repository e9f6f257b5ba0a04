/*
 * The host's hands on the stand-in device, for the launcher and the tests: time passing, the
 * network coming and going, and taps in the device picker (Robolectric stands in for Android).
 */
package host

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.widget.ListView
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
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

/** The device picker that shows, if one does. */
fun shownPicker(): AlertDialog? =
    ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it is AlertDialog } as AlertDialog?

/** Taps item [position] of the showing device picker; false when no such item shows. */
fun tapPickerItem(position: Int): Boolean {
    val list = shownPicker()?.let { shadowOf(it).view as? ListView } ?: return false
    if (position >= list.adapter.count) return false
    list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    return true
}
