/*
 * Wraps the Connect SDK so the rest of the app can find cast receivers, connect to one, send it a
 * media URL and drive playback through its own Device and Media models instead of SDK types. init
 * sets up the SDK discovery manager and registers Cast and DLNA services, and it must run before
 * any discovery, connection or lookup call, because those read a lateinit field. Discovered
 * devices are converted to Device and passed to the current DiscoveryListener, while connect,
 * disconnect and castMedia map a Device back to an SDK device by IP address. A successful launch
 * stores the MediaControl that the play, pause, seek and position calls then use, and play-state
 * and position events go to the one PlayerListener held at that moment.
 */
package com.welrono.iptvplayer.managers.cast.datasource.connectsdk

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.AdapterView
import com.connectsdk.core.MediaInfo
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.device.ConnectableDeviceListener
import com.connectsdk.device.DevicePicker
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.discovery.DiscoveryManagerListener
import com.connectsdk.discovery.provider.CastDiscoveryProvider
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider
import com.connectsdk.service.CastService
import com.connectsdk.service.DLNAService
import com.connectsdk.service.DeviceService
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.capability.MediaPlayer
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError
import com.welrono.iptvplayer.managers.cast.connection.listeners.ConnectionListener
import com.welrono.iptvplayer.managers.cast.discovery.listeners.DiscoveryListener
import com.welrono.iptvplayer.managers.cast.model.Device
import com.welrono.iptvplayer.managers.cast.model.DeviceType
import com.welrono.iptvplayer.managers.cast.model.Media
import com.welrono.iptvplayer.managers.cast.player.listeners.PlayerListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * As an object, its listeners and current MediaControl are shared by every caller in the process,
 * and each add method for the connection and player listeners replaces the previous listener
 * rather than adding a second one.
 */
object ConnectSdkManager {
    const val TAG = "ConnectSdkManager"

    /**
     * Once true it stays true, so later init calls return early and the discovery manager and
     * services are set up only once per process.
     */
    private var isConnectSDKInitialized = false
    private var playerListener: PlayerListener? = null
    private var connectionListener: ConnectionListener? = null
    /**
     * Assigned only by init. Any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var discoveryManager: DiscoveryManager
    /**
     * Null until a media launch succeeds. While it is null, the play, pause, stop, seek and
     * position calls do nothing and no callback fires.
     */
    private var mediaControl: MediaControl? = null
    /**
     * One instance is attached to every device that connect actually connects, so all devices
     * report through the same callbacks into connectionListener.
     */
    private val connectableDeviceListener = getConnectableDeviceListener()
    /**
     * Holds the wrapper built for the current DiscoveryListener so that it can be detached later.
     */
    private var discoveryManagerListener: DiscoveryManagerListener? = null
    /** The position loop while it runs; cancelled by removeMediaCurrentPositionListener. */
    private var mediaCurrentPositionJob: Job? = null

    //region ConnectableDeviceListener
    private fun addConnectableDeviceListener(connectableDevice: ConnectableDevice?) {
        // A null device gets no listener.
        connectableDevice?.addListener(connectableDeviceListener)
    }

    /**
     * A snapshot of the devices the discovery manager knows now. If two entries share an IP
     * address, the lookups below take the first one the search meets.
     */
    private fun getAllConnectableDevices() = discoveryManager.allDevices.values.toList()

    private fun getConnectableDeviceListener() = object : ConnectableDeviceListener {
        override fun onCapabilityUpdated(
            connectableDevice: ConnectableDevice?,
            added: MutableList<String?>?,
            removed: MutableList<String?>?
        ) {
            Log.d(TAG, "ConnectableDeviceListener onCapabilityUpdated: $connectableDevice")
        }

        override fun onConnectionFailed(
            connectableDevice: ConnectableDevice?,
            error: ServiceCommandError?
        ) {
            Log.d(TAG, "ConnectableDeviceListener onConnectionFailed: $connectableDevice")
            // A failed connection is reported the same way as a disconnect, and the SDK error is
            // not passed on.
            onDeviceDisconnected(connectableDevice, null)
        }

        override fun onDeviceDisconnected(connectableDevice: ConnectableDevice?) {
            Log.d(TAG, "ConnectableDeviceListener onDeviceDisconnected: $connectableDevice")
            onDeviceDisconnected(connectableDevice, null)
        }

        override fun onDeviceReady(connectableDevice: ConnectableDevice?) {
            Log.d(TAG, "ConnectableDeviceListener onDeviceReady: $connectableDevice")
            // The app is told a device is connected only when the SDK reports it ready, not when
            // connect is called.
            onDeviceConnected(connectableDevice)
        }

        override fun onPairingRequired(
            connectableDevice: ConnectableDevice?,
            deviceService: DeviceService?,
            pairingType: DeviceService.PairingType?
        ) {
            // A pairing request is only logged, and no callback reaches the app.
            Log.d(TAG, "ConnectableDeviceListener onPairingRequired: $connectableDevice")
        }

    }
    //endregion

    //region ConnectionListener
    fun addConnectionListener(connectionListener: ConnectionListener) {
        this.connectionListener = connectionListener
    }

    fun removeConnectionListener() {
        connectionListener = null
    }
    //endregion

    //region DiscoveryListener
    fun addDiscoveryListener(discoveryListener: DiscoveryListener) {
        // A new listener replaces the last one, which is detached first.
        removeDiscoveryListener()
        discoveryManagerListener = getDiscoveryManagerListener(discoveryListener)
        discoveryManager.addListener(discoveryManagerListener)
    }

    fun removeDiscoveryListener() {
        // addDiscoveryListener keeps one listener attached at a time, and this removes it.
        discoveryManagerListener?.let {
            discoveryManager.removeListener(it)
        }
        discoveryManagerListener = null
    }

    /**
     * Each DiscoveryListener gets its own wrapper. Only added and removed devices are forwarded,
     * while updates and discovery failures are only logged.
     */
    private fun getDiscoveryManagerListener(discoveryListener: DiscoveryListener) =
        object : DiscoveryManagerListener {
            override fun onDeviceAdded(
                manager: DiscoveryManager?,
                connectableDevice: ConnectableDevice
            ) {
                Log.d(TAG, "DiscoveryListener onDeviceAdded: ${connectableDevice.friendlyName}")
                onDeviceAdded(connectableDevice, discoveryListener)
            }

            override fun onDeviceUpdated(
                manager: DiscoveryManager?,
                connectableDevice: ConnectableDevice
            ) {
                Log.d(TAG, "DiscoveryListener onDeviceUpdated: ${connectableDevice.friendlyName}")
            }

            override fun onDeviceRemoved(
                manager: DiscoveryManager?,
                connectableDevice: ConnectableDevice
            ) {
                Log.d(TAG, "DiscoveryListener onDeviceRemoved: ${connectableDevice.friendlyName}")
                onDeviceRemoved(connectableDevice, discoveryListener)
            }

            override fun onDiscoveryFailed(manager: DiscoveryManager?, error: ServiceCommandError?) {
                Log.w(TAG, "DiscoveryListener onDiscoveryFailed: $error")
            }

        }
    //endregion

    //region PlayerListener
    fun addPlayerListener(playerListener: PlayerListener) {
        this.playerListener = playerListener
    }

    fun removePlayerListener() {
        playerListener = null
    }

    private fun getCastPlayerLaunchListener(onLaunchSuccess: (MediaControl) -> Unit) =
        object : MediaPlayer.LaunchListener {
            override fun onError(error: ServiceCommandError) {
                // Launch errors stop here, so the caller of castMedia gets no failure signal and
                // mediaControl keeps its previous value.
                Log.d(TAG, "castPlayerLaunchListener onError: ${error.message}")
            }

            override fun onSuccess(obj: MediaPlayer.MediaLaunchObject) {
                Log.d(TAG, "castPlayerLaunchListener onSuccess: $obj")
                val mediaControl = obj.mediaControl
                onLaunchSuccess(mediaControl)
            }
        }

    /**
     * One listener is made per Media, so both the one-off state query and the subscription report
     * for the same item.
     */
    private fun getPlayStateListener(media: Media) = object : MediaControl.PlayStateListener {
        override fun onError(error: ServiceCommandError?) {
            Log.d(TAG, "playStateListener onError: $error")
            // An error from the play-state query is reported to the player listener as a pause.
            onMediaPause(media)
        }

        override fun onSuccess(obj: MediaControl.PlayStateStatus?) {
            Log.d(TAG, "playStateListener onSuccess: $obj")
            when (obj) {
                MediaControl.PlayStateStatus.Playing -> onMediaPlay(media)
                MediaControl.PlayStateStatus.Paused -> onMediaPause(media)
                // Idle and Finished both count as finished. A null status or any other status is
                // ignored.
                MediaControl.PlayStateStatus.Idle, MediaControl.PlayStateStatus.Finished -> onMediaFinish(
                    media
                )

                else -> {}
            }
        }

    }

    /**
     * Each position arrives through getMediaCurrentPosition's asynchronous callback, so a report
     * can land after the next delay has begun. With no mediaControl the loop keeps running but
     * reports nothing.
     */
    fun addMediaCurrentPositionListener(media: Media) {
        // The job is checked and set on the calling thread, so a second call made while a loop
        // is already running returns without starting another loop.
        if (mediaCurrentPositionJob?.isActive == true) return

        mediaCurrentPositionJob = CoroutineScope(Dispatchers.IO).launch {
            // Polls once per second until removeMediaCurrentPositionListener cancels this loop, so
            // a quick remove and add leaves only the new loop running.
            while (isActive) {
                // Milliseconds become whole seconds by integer division, so 65432 ms is reported
                // as 65.
                getMediaCurrentPosition { position ->
                    val positionInSecs = position.div(1000)
                    onMediaCurrentPositionChanged(media, positionInSecs)
                }
                delay(1000)
            }
        }
    }

    fun removeMediaCurrentPositionListener() {
        // The job reference stays set after cancel, but it is no longer active, so the next add
        // call starts a fresh loop.
        mediaCurrentPositionJob?.cancel()
    }

    /**
     * onResponse is optional. Every shown caller omits it, so command results are only logged.
     */
    private fun getResponseListener(
        mediaControlName: String,
        onResponse: ((isSuccess: Boolean) -> Unit)? = null
    ) = object : ResponseListener<Any> {
        override fun onError(error: ServiceCommandError?) {
            Log.d(TAG, "$mediaControlName Media Control onError: ${error?.message}")
            onResponse?.invoke(false)
        }

        override fun onSuccess(obj: Any?) {
            Log.d(TAG, "$mediaControlName Media Control onSuccess: $obj")
            onResponse?.invoke(true)
        }

    }
    //endregion

    private fun registerCastDeviceService() {
        // Cast devices are found through the Cast provider and DLNA devices through SSDP. init
        // guards this so it runs once.
        discoveryManager.registerDeviceService(
            CastService::class.java,
            CastDiscoveryProvider::class.java
        )
        discoveryManager.registerDeviceService(
            DLNAService::class.java,
            SSDPDiscoveryProvider::class.java
        )
    }

    private fun initDiscoveryManager(context: Context) {
        // The SDK singleton must be initialised with a context before getInstance is called.
        DiscoveryManager.init(context)
        discoveryManager = DiscoveryManager.getInstance()
    }

    private fun onDeviceDisconnected(connectableDevice: ConnectableDevice?, error: String?) {
        // Even when no SDK device is found, the listener still gets a disconnect with a null
        // device, so a caller of connect learns that the lookup failed.
        connectableDevice?.let {
            val device = toDevice(it)
            connectionListener?.onDeviceDisconnected(device, error)
        } ?: connectionListener?.onDeviceDisconnected(null, error)
    }

    internal fun onDeviceConnected(connectableDevice: ConnectableDevice?) {
        // A null device is dropped without any callback.
        connectableDevice?.let {
            val device = toDevice(it)
            connectionListener?.onDeviceConnected(device)
        }
    }

    internal fun onDeviceAdded(
        connectableDevice: ConnectableDevice,
        listener: DiscoveryListener
    ) {
        val device = toDevice(connectableDevice)
        listener.onDeviceFound(device)
    }

    internal fun onDeviceRemoved(
        connectableDevice: ConnectableDevice,
        listener: DiscoveryListener
    ) {
        val device = toDevice(connectableDevice)
        listener.onDeviceLost(device)
    }

    private fun onCastPlayerLaunchSuccess(media: Media, mediaControl: MediaControl) {
        // The control is stored first because addPlayStateListeners queries the stored
        // mediaControl, not the one passed in.
        setMediaControl(mediaControl)
        addPlayStateListeners(media)
    }

    private fun setMediaControl(mediaControl: MediaControl?) {
        this.mediaControl = mediaControl
    }

    private fun addPlayStateListeners(media: Media) {
        val playStateListener = getPlayStateListener(media)
        // getPlayState reports the current state once, and subscribePlayState reports later
        // changes through the same listener.
        mediaControl?.getPlayState(playStateListener)
        mediaControl?.subscribePlayState(playStateListener)
    }

    internal fun onMediaPlay(media: Media) {
        playerListener?.onMediaPlay(media)
    }

    internal fun onMediaPause(media: Media) {
        playerListener?.onMediaPause(media)
    }

    internal fun onMediaFinish(media: Media) {
        playerListener?.onMediaFinish(media)
    }

    internal fun onMediaCurrentPositionChanged(media: Media, durationInSeconds: Long) {
        playerListener?.onMediaCurrentPositionChanged(media, durationInSeconds)
    }

    /**
     * The position is reported in milliseconds. On an error or a null value the callback is never
     * invoked, so callers simply get nothing.
     */
    internal fun getMediaCurrentPosition(onPositionFound: (durationInMilliSecond: Long) -> Unit) {
        mediaControl?.getPosition(object : MediaControl.PositionListener {
            override fun onError(error: ServiceCommandError?) {
                Log.d(TAG, "getMediaCurrentPosition onError: ")
            }

            override fun onSuccess(obj: Long?) {
                Log.d(TAG, "getMediaCurrentPosition onSuccess: $obj")
                obj?.let {
                    onPositionFound(it)
                }
            }

        })
    }

    //region Initialization
    fun init(context: Context) {
        if (isConnectSDKInitialized) return

        isConnectSDKInitialized = true
        initDiscoveryManager(context)
        registerCastDeviceService()
    }
    //endregion

    //region Discovery
    fun startDiscovery() {
        // Requires init first, because discoveryManager is lateinit.
        discoveryManager.start()
    }

    fun stopDiscovery() {
        discoveryManager.stop()
    }
    //endregion

    //region Connection
    fun connect(device: Device) {
        // Devices are matched only by IP address among the devices discovered so far.
        val connectableDevice = toConnectableDevice(device)
        if (connectableDevice == null) {
            onDeviceDisconnected(null, null)
            return
        }
        // An already connected device is reported as connected at once, with no new listener and
        // no reconnect.
        if (connectableDevice.isConnected) {
            onDeviceConnected(connectableDevice)
            return
        }

        // The listener is attached before connect so that ready or failure events raised by the
        // connection attempt reach connectionListener.
        addConnectableDeviceListener(connectableDevice)
        connectableDevice.connect()
    }

    /**
     * The disconnect reaches connectionListener only through connectableDeviceListener, which
     * connect attached earlier. An unknown device is reported at once as a disconnect with a null
     * device.
     */
    fun disconnect(device: Device) {
        val connectableDevice = toConnectableDevice(device)
        if (connectableDevice == null) {
            onDeviceDisconnected(null, null)
            return
        }
        connectableDevice.disconnect()
    }

    private fun removeConnectableDeviceListener(connectableDevice: ConnectableDevice?) {
        connectableDevice?.removeListener(connectableDeviceListener)
    }

    /**
     * Returns true when any known device with the same IP address is connected. The id and name
     * are not compared.
     */
    fun isSameConnectedDevice(device: Device): Boolean {
        getAllConnectableDevices().forEach {
            if (it.isConnected && it.ipAddress == device.ipAddress) {
                return true
            }
        }
        return false
    }
    //endregion

    //region DevicePicker
    fun openDefaultDevicePicker(activity: Activity, onDeviceClick: (device: Device) -> Unit) {
        val devicePicker = DevicePicker(activity)
        // Only a click on a row holding a ConnectableDevice reaches onDeviceClick, and the dialog
        // may be null, in which case nothing is shown.
        val dialog = devicePicker.getPickerDialog("Discovered Devices") { adapterView, _, i, _ ->
            handleOnDeviceClick(adapterView, i, onDeviceClick)
        }
        dialog?.show()
    }

    private fun handleOnDeviceClick(
        adapterView: AdapterView<*>,
        position: Int,
        onDeviceClick: (Device) -> Unit
    ) {
        val item = adapterView.getItemAtPosition(position)
        // An item that is not a ConnectableDevice is ignored and the callback is not invoked.
        val connectableDevice = item as? ConnectableDevice ?: return
        val device = toDevice(connectableDevice)
        Log.d(TAG, "openDefaultDevicePicker: onDeviceClick: $device")
        onDeviceClick(device)
    }

    //endregion

    //region CastMedia

    private fun buildMediaInfo(media: Media): MediaInfo {
        // Only the URL, MIME type and title of the Media are sent to the receiver.
        return MediaInfo.Builder(media.url, media.mimeType)
            .setTitle(media.title)
            .build()
    }


    private fun startCastVideoPlayer(
        connectableDevice: ConnectableDevice,
        media: Media,
        mediaInfo: MediaInfo
    ) {
        val mediaPlayer = connectableDevice.getCapability(MediaPlayer::class.java)
        // If the device lacks the MediaPlayer capability, nothing is sent and no launch callback
        // fires.
        mediaPlayer?.playMedia(mediaInfo, false, getCastPlayerLaunchListener {
            onCastPlayerLaunchSuccess(media, it)
        })
    }

    fun castMedia(device: Device, media: Media) {
        // Unlike connect, an unknown device here returns silently without notifying any listener.
        val connectableDevice = toConnectableDevice(device) ?: return
        val mediaInfo = buildMediaInfo(media)

        // runCatching only catches exceptions thrown while starting the launch. Asynchronous
        // launch errors arrive in the launch listener's onError instead.
        runCatching {
            startCastVideoPlayer(connectableDevice, media, mediaInfo)
        }.onFailure {
            Log.d(TAG, "castMedia: ${it.localizedMessage}")
        }

    }
    //endregion

    //region getters
    private fun getDeviceType(connectableDevice: ConnectableDevice): DeviceType {
        // The whole service-name string must equal one of these values exactly. Any other value,
        // such as a list of several services, maps to Unknown.
        return when (connectableDevice.connectedServiceNames) {
            "Chromecast" -> DeviceType.Chromecast
            "DLNA" -> DeviceType.LG
            else -> DeviceType.Unknown

        }
    }
    //endregion

    //region MediaControl
    fun playMedia() {
        val responseListener = getResponseListener("Play")
        // Like every command here, it does nothing before a successful launch, and the result is
        // only logged.
        mediaControl?.play(responseListener)
    }

    fun pauseMedia() {
        val responseListener = getResponseListener("Pause")
        mediaControl?.pause(responseListener)
    }

    fun stopMedia() {
        val responseListener = getResponseListener("Stop")
        mediaControl?.stop(responseListener)
    }

    private fun seekMediaInternal(durationInMilliSecond: Long, mediaControlName: String) {
        val responseListener = getResponseListener(mediaControlName)
        mediaControl?.seek(durationInMilliSecond, responseListener)
    }

    fun seekMedia(durationInSeconds: Long) {
        // Seconds become milliseconds for the SDK, so 90 s seeks to 90000 ms.
        val durationInMilliSecond = durationInSeconds * 1000
        seekMediaInternal(durationInMilliSecond, "Seek")
    }

    fun forwardMedia() {
        // Skips 10 s ahead with no upper bound, so a position of 65000 ms seeks to 75000 ms. If
        // the position read fails, no seek is sent.
        getMediaCurrentPosition { position ->
            val forwardDurationInMilliSecond = position + 10000
            seekMediaInternal(forwardDurationInMilliSecond, "Forward")
        }
    }

    fun backwardMedia() {
        // The seek happens only after the asynchronous position read succeeds, so a failed read
        // means no seek.
        getMediaCurrentPosition { position ->
            val backwardDurationInMilliSecond = (position - 10000).coerceAtLeast(0)
            // Skips 10 s back: a position of 65000 ms seeks to 55000 ms, and 4000 ms seeks to 0.
            seekMediaInternal(backwardDurationInMilliSecond, "Backward")
        }
    }
    //endregion

    //region Models conversion
    private fun toDevice(connectableDevice: ConnectableDevice): Device {
        // A new Device is built on every conversion, so each event for the same receiver carries a
        // fresh object holding that receiver's current id, name, address and type.
        val deviceType = getDeviceType(connectableDevice)
        return Device(
            connectableDevice.id,
            connectableDevice.friendlyName,
            connectableDevice.ipAddress,
            deviceType
        )
    }

    private fun toConnectableDevice(device: Device): ConnectableDevice? {
        // Returns null when no known device has that IP address, for example before discovery
        // finds it or after it has been removed.
        return getAllConnectableDevices().find { it.ipAddress == device.ipAddress }
    }
    //endregion

}
