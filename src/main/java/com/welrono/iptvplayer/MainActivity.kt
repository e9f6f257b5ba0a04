/*
 * Hosts the Flutter engine and connects it to native Android features. On engine setup it stores
 * the engine in Singleton, initialises the screen-opening and casting bridges, and registers the
 * "downloads" method channel. Download requests arrive from Dart as JSON, are parsed into Download
 * objects and handed to Downloader. Progress, completion and error callbacks are posted to the
 * main thread and sent back to Dart over the same channel. isPauseList is the state these paths
 * share: one entry per running download id, whose flag is set to true to ask that download to
 * stop.
 */
package com.welrono.iptvplayer

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.welrono.iptvplayer.bridges.cast.CastingBridge
import com.welrono.iptvplayer.bridges.screen.OpenScreenBridge
import com.welrono.iptvplayer.downloads.Download
import com.welrono.iptvplayer.downloads.DownloadProgressListener
import com.welrono.iptvplayer.downloads.Downloader
import com.welrono.iptvplayer.singleton.Singleton
import com.welrono.iptvplayer.ui.loading.LoadingBottomSheet
import com.welrono.iptvplayer.ui.promo.PromoBottomSheet

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class MainActivity: FlutterFragmentActivity() {
    /**
     * Assigned only in addDownloadChannel, so sendProgress, sendError and completeDownload need
     * configureFlutterEngine to have run first.
     */
    lateinit var channel: MethodChannel
    val TAG = "tab_logs"
    val OPEN_LOADING_SCREEN_ANDROID = "openLoadingScreenAndroid"
    val OPEN_PROMO_SCREEN_ANDROID = "openPromoScreenAndroid"
    val OPEN_ANDROID_SCREEN_CHANNEL_NAME = "com-afl-iptv.methodchannel/Android/OpenScreen"
    var channelName = "downloads"
    /**
     * Key is a download id and presence means a download for that id is running. The value is the
     * same LiveData handed to Downloader as its pause signal: false while running, true to request
     * a stop.
     */
    val isPauseList = HashMap<Int, MutableLiveData<Boolean>>()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Stored before the bridges are initialised, so the engine is already in Singleton when
        // they are set up.
        Singleton.setFlutterEngineSingleton(flutterEngine)
        OpenScreenBridge.init(this, flutterEngine)
        addDownloadChannel(flutterEngine)
        CastingBridge.init(this, flutterEngine)
        // When the casting bridge asks for the premium screen, it is opened through
        // OpenScreenBridge.
        CastingBridge.addPremiumScreenRequestListener { OpenScreenBridge.openPremiumScreen() }
    }

    private fun addObservers() {
        Singleton.isLoadingScreenOnScreen.observe(this){
            openPromoScreenIfCan(it)
        }
    }

    private fun openPromoScreenIfCan(isLoadingScreenOnScreen: Boolean) {
        // Needs both a pending promo request and no loading screen showing. The request flag is
        // cleared even when openPromoBottomSheet returns early for lack of a network, so each
        // request is used up by one attempt.
        if (isLoadingScreenOnScreen.not() && Singleton.shouldOpenPromoScreen) {
            openPromoBottomSheet()
            Singleton.shouldOpenPromoScreen = false
        }
    }

    private fun addDownloadChannel(flutterEngine: FlutterEngine) {
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
        // Dispatches on the method name, and any other name is answered with notImplemented. Each
        // handler acknowledges by echoing a name right away; results of the download itself arrive
        // later through invokeMethod.
        channel.setMethodCallHandler { call, result ->
            if (call.method == "addNewDownload") {
                // The argument must be a JSON String that Gson maps onto Download; any other
                // argument type throws ClassCastException.
                val downloadReceived = getDownload(call.arguments as String)
                startDownload(downloadReceived.id, downloadReceived.path, downloadReceived.url,downloadReceived.size)
                result.success("addNewDownload")
            } else if (call.method == "retryDownload") {
                Log.d("tabis_logs_status", "retryDownload: ${call.arguments}")
                result.success("retryDownload")
            } else if(call.method == "pauseDownload"){
                Log.d("tabis_logs", "pauseDownload: ${call.arguments}")
                // The id comes as a decimal string, for example "7" becomes 7; a non-numeric
                // string throws NumberFormatException.
                val id = (call.arguments as String).toInt()
                if(isPauseList.contains(id)){
                    // Setting the shared flag to true is how Downloader learns to stop. The entry
                    // is then removed, so a later resumeDownload for the same id passes
                    // startDownload's duplicate check.
                    isPauseList[id]?.value = true
                }
                isPauseList.remove(id)
                result.success("pauseDownload")
            } else if(call.method == "resumeDownload"){
                Log.d("tabis_logs_status", "resumeDownload: ${call.arguments}")
                // Resuming goes through startDownload, so it is ignored while the id is still in
                // isPauseList.
                val downloadReceived = getDownload(call.arguments as String)
                startDownload(
                    downloadReceived.id,
                    downloadReceived.path,
                    downloadReceived.url,
                    downloadReceived.size
                )
                result.success("resumeDownload")
            } else if(call.method == "startDownload"){
                Log.d("tabis_logs_status", "resumeDownload: ${call.arguments}")
                result.success("startDownload")
            }else {
                result.notImplemented()
            }
        }
    }

    private fun addOpenAndroidScreenChannel(flutterEngine: FlutterEngine) {
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            OPEN_ANDROID_SCREEN_CHANNEL_NAME
        )
            .setMethodCallHandler { call, result ->
                when(call.method){
                    OPEN_LOADING_SCREEN_ANDROID -> {
                        openLoadingBottomSheet()
                        result.success("openLoadingBottomSheetAndroid")
                    }
                    OPEN_PROMO_SCREEN_ANDROID -> {
                        // Only records the request; the sheet is opened by openPromoScreenIfCan
                        // once the loading screen is reported gone.
                        Singleton.shouldOpenPromoScreen = true
                        result.success("openPromoScreenAndroid")
                    }
                    else -> result.notImplemented()
                }
            }
    }

    private fun openLoadingBottomSheet() {
        LoadingBottomSheet().show(supportFragmentManager, "loadingScreen")
    }

    private fun openPromoBottomSheet(){
        if(isInternetAvailable().not()) return
        PromoBottomSheet().show(supportFragmentManager, "promoScreen")
    }

    private fun isInternetAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns false when there is no active network or it has no capabilities.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        // Checks transport type only, not whether the network reaches the internet. Any transport
        // other than Wi-Fi, cellular or ethernet counts as unavailable.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    }

    /**
     * Each id may have only one running download: an entry in isPauseList marks it as running, so
     * a second start for the same id is ignored until pause, completion, error or pause
     * acknowledgement removes that entry.
     */
    private fun startDownload(id: Int, path: String, url: String, size: String = "0") {
        if(isPauseList.keys.contains(id)) return
        // Registered before the download starts, so a repeated start for the same id hits the
        // guard above.
        isPauseList[id] = MutableLiveData(false)
        isPauseList[id]?.let { pause ->
            Downloader().downloadFileWithProgress(url, path, id, size, pause, object :
                DownloadProgressListener {
                override fun onProgress(totalSize: Long, downloadSize: Long,percent: Float, index: Int) {
                    // The listener may be called off the main thread, while
                    // MethodChannel.invokeMethod must run on the platform thread, so each call is
                    // posted to Dispatchers.Main.
                    MainScope().launch(Dispatchers.Main) {
                        sendProgress(percent,id,totalSize,downloadSize)
                    }
                }

                override fun onCompleted(total: Long, index:Int ) {
                    MainScope().launch(Dispatchers.Main) {
                        // The entry is removed before Dart is notified, so Dart can start the same
                        // id again as soon as it hears of completion.
                        isPauseList.remove(index)
                        completeDownload(index,total)
                    }
                }

                override fun onError(id:Int) {
                    MainScope().launch(Dispatchers.Main) {
                        isPauseList.remove(id)
                        sendError(id)
                    }
                }

                override fun onPause(index: Int) {
                    // Removing the entry lets a later resumeDownload for this id start a new
                    // download.
                    isPauseList.remove(index)
                }
            })
        }
    }

    fun sendProgress(progress: Float, id: Int,totalSize:Long,downloadedSize:Long) {
        // The payload order differs from the parameter order. For example, progress 42.5,
        // downloaded 425, total 1000 and id 7 are sent as "42.5,425,1000,7".
        channel.invokeMethod("updateProgress", "${progress},${downloadedSize},${totalSize},${id}")
    }

    fun sendError(id: Int) {
        channel.invokeMethod("onError", id.toString())
    }
    fun completeDownload(index: Int,totalSize: Long) {
        // Sent as "id,total", for example id 7 with 1000 bytes gives "7,1000".
        channel.invokeMethod("downloadCompleted", "${index},${totalSize}")
    }
    fun getDownload(jsonString: String):Download{
        // Gson fills Download's fields by matching JSON keys to field names.
        return Gson().fromJson(jsonString, Download::class.java)
    }
}
