package com.welrono.iptvplayer.bridges.cast

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.Toast

import com.welrono.iptvplayer.bridges.cast.model.CastCommand
import com.welrono.iptvplayer.channels.cast.CastMethodChannel
import com.welrono.iptvplayer.channels.cast.CastMethodChannel.MethodNames.*
import com.welrono.iptvplayer.core.util.livedata.SingleLiveData
import com.welrono.iptvplayer.managers.cast.CastManager
import com.welrono.iptvplayer.managers.cast.enums.MediaControl
import com.welrono.iptvplayer.managers.cast.model.Device
import com.welrono.iptvplayer.managers.cast.model.Media
import com.welrono.iptvplayer.managers.cast.states.ConnectionState
import com.welrono.iptvplayer.managers.cast.states.PlayerState

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine

import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Bridge class for managing casting functionalities between Flutter and Cast SDK.
 */
object CastingBridge {

    private const val TAG = "CastingBridge"

    private var castManager = CastManager()
    private var castMethodChannel = CastMethodChannel()
    private var castCommandLiveData = SingleLiveData<CastCommand>()
    internal var premiumScreenRequestListener: (() -> Unit)? = null
    /**
     * Defaults to false, so casting is open to every user until updateShouldCastPremium(true) is
     * called.
     */
    private var shouldCastPremium = false

    /**
     * Adds an observer to listen for [CastCommand] instances.
     * This observer manages various cast-related commands such as
     * opening the discovery screen, connecting/disconnecting devices,
     * sending media status updates, and executing media controls.
     *
     * @param activity The [FlutterFragmentActivity] instance involved in the cast operations.
     */
    private fun addCastCommandObserver(activity: FlutterFragmentActivity) {
        // Object commands are matched with == and commands that carry data with is. A command that
        // matches no branch is ignored.
        castCommandLiveData.observe(activity) {
            Log.d(TAG, "CastCommand: $it")
            when {
                it == CastCommand.OpenDiscoveryScreenCommand -> {
                    openDiscoveryScreen(activity)
                }

                it is CastCommand.ConnectOrDisconnectDeviceCommand -> {
                    connectOrDisconnectDevice(activity, it.device)
                }

                it is CastCommand.SendConnectedDeviceStatusCommand -> {
                    invokeOnDeviceReadyMethod(it.device)
                }

                it == CastCommand.SendDisconnectedDeviceStatusCommand -> {
                    invokeMediaSuccessfullyDisconnectedMethod()
                }

                it is CastCommand.CastMediaCommand -> {
                    castMedia(activity, it.media)
                }

                it is CastCommand.ExecuteMediaControl -> {
                    executeMediaControl(it.mediaControl, it.data)
                }

                it is CastCommand.SendMediaCurrentPosition -> {
                    invokeUpdatePositionMethod(it.position)
                }

                // Position updates run only while media plays. Playing adds the listener, and
                // pause, finish, stop and disconnect remove it.
                it == CastCommand.SendMediaPlayingCommand -> {
                    invokeMediaSuccessfullyPlayingMethod()
                    addMediaPositionListener()
                }

                it == CastCommand.SendMediaPausedCommand -> {
                    invokeMediaSuccessfullyPausedMethod()
                    removeMediaPositionListener()
                }

                it == CastCommand.StopMediaPositionListener -> {
                    // Sets a one-shot flag, so the next pick of the already connected device
                    // resends its ready status instead of disconnecting it.
                    setShouldSkipReconnection(true)
                    removeMediaPositionListener()
                }

                it == CastCommand.SendMediaFinishedCommand -> {
                    invokeMediaSuccessfullyFinishedMethod()
                    removeMediaPositionListener()
                }

                it is CastCommand.SamsungDeviceCastingNotSupportedCommand -> {
                    Toast.makeText(activity, "Samsung devices will be added soon", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    /**
     * Adds a listener to handle various method calls from the Flutter casting method channel.
     * This method channel processes commands such as opening the discovery screen, controlling media playback,
     * and managing slider values.
     */
    private fun addCastMethodCallsListener() {
        // Method names not listed here are ignored. Only the slider value forwards its data, which
        // goes with the Seek control.
        castMethodChannel.addMethodCallsListener { methodName, data ->
            when (methodName) {
                openDiscoveryScreen -> sendCommand(CastCommand.OpenDiscoveryScreenCommand)
                playVideoButtonPressed -> sendCommand(CastCommand.ExecuteMediaControl(MediaControl.Play))
                pauseVideoButtonPressed -> sendCommand(CastCommand.ExecuteMediaControl(MediaControl.Pause))
                seekForwardButtonPressed -> sendCommand(CastCommand.ExecuteMediaControl(MediaControl.Forward))
                seekBackwardButtonPressed -> sendCommand(CastCommand.ExecuteMediaControl(MediaControl.Backward))
                sendSliderValue -> sendCommand(CastCommand.ExecuteMediaControl(MediaControl.Seek, data))
                stopNativePositionListener -> sendCommand(CastCommand.StopMediaPositionListener)
                else -> {}
            }
        }
    }

    /**
     * Adds an observer to listen for connection state changes.
     * When the connection state changes, it notifies appropriately through callbacks.
     *
     * @param activity The [FlutterFragmentActivity] to which the observer is bound.
     */
    private fun addDeviceConnectionObserver(activity: FlutterFragmentActivity) {
        castManager.getConnectionState().observe(activity) {
            Log.d(TAG, "connectionState: $it")
            // Any state other than DeviceConnected is treated as a disconnect.
            if (it is ConnectionState.DeviceConnected)
                // Through the command observer this asks Flutter for media and casts it, so every
                // connection starts a cast request.
                onDeviceConnected(it.device)
            else
                onDeviceDisconnected()
        }
    }

    /**
     * Adds a listener to keep track of the media's current position during playback.
     */
    private fun addMediaPositionListener() {
        castManager.addMediaPositionListener()
    }

    /**
     * Adds an observer to listen for changes in the player state.
     * Processes these changes to update UI or handle playback state changes.
     *
     * @param activity The [FlutterFragmentActivity] where the player is being managed.
     */
    private fun addPlayerObserver(activity: FlutterFragmentActivity) {
        castManager.getPlayerState().observe(activity) {
            Log.d(TAG, "playerState: $it")
            // States are turned into commands rather than handled here, so only the command
            // observer talks to Flutter and starts or stops the position listener.
            when (it) {
                is PlayerState.MediaPause -> {
                    sendCommand(CastCommand.SendMediaPausedCommand)
                }

                is PlayerState.MediaPlay -> {
                    sendCommand(CastCommand.SendMediaPlayingCommand)
                }

                is PlayerState.MediaFinish -> {
                    sendCommand(CastCommand.SendMediaFinishedCommand)
                }

                is PlayerState.MediaCurrentPosition -> {
                    sendCommand(CastCommand.SendMediaCurrentPosition(it.position))
                }
            }
        }
    }

    /**
     * Initiates casting of a media item to a connected device.
     *
     * @param context The context through which the operation is performed, typically a [FlutterFragmentActivity].
     * @param media The [Media] object containing information about the media being cast.
     */
    private fun castMedia(context: Context, media: Media) {
        castManager.castMedia(context, media)
    }

    /**
     * Initiates a connection to a selected device.
     *
     * @param activity The [FlutterFragmentActivity] which is used to manage the connection.
     * @param device The [Device] to connect to.
     */
    private fun connect(activity: FlutterFragmentActivity, device: Device) {
        castManager.connect(activity, device)
    }

    /**
     * Set by StopMediaPositionListener and cleared by the next connect-or-disconnect request for
     * the connected device.
     */
    private var shouldSkipReconnection = false

    /**
     * Depending on the device's current connection status, this method decides whether to connect or disconnect.
     *
     * @param activity The [FlutterFragmentActivity] managing the connection.
     * @param device The target [Device] for connection or disconnection.
     */
    private fun connectOrDisconnectDevice(activity: FlutterFragmentActivity, device: Device) {
        // The skip flag applies only to the device that is already connected and is cleared on
        // first use. Otherwise the connected device is disconnected and any other device is
        // connected.
        if (shouldSkipReconnection && isSameConnectedDevice(device)) {
            setShouldSkipReconnection(false)
            // Resending the ready status makes Flutter supply media again, which is then cast to
            // the connected device.
            sendCommand(CastCommand.SendConnectedDeviceStatusCommand(device))
        } else if (isSameConnectedDevice(device))
            disconnect(activity, device)
        else
            connect(activity, device)
    }

    /**
     * Disconnects from a device.
     *
     * @param activity The [FlutterFragmentActivity] from which the disconnection is managed.
     * @param device The [Device] to disconnect from.
     */
    private fun disconnect(activity: FlutterFragmentActivity, device: Device) {
        castManager.disconnect(activity, device)
    }

    // Resolves to true unless premium casting is enabled, in which case the pro status is asked for.
    internal suspend fun getCheckProStatus(): Boolean {
        // Suspends until the Flutter callback answers. If it never answers, the caller stays
        // suspended, and a second answer would make resume throw.
        return suspendCancellableCoroutine { cont ->
            if (shouldCastPremium) {
                invokeCheckProStatusMethod {
                    cont.resume(it)
                }
            } else {
                // Without premium casting, every user is treated as pro and Flutter is not asked.
                cont.resume(true)
            }
        }
    }

    /**
     * Executes media control commands such as play, pause, or seek.
     *
     * @param mediaControl The type of control to execute (play, pause, seek).
     * @param data Optional data needed for some commands, like seek position.
     */
    private fun executeMediaControl(mediaControl: MediaControl, data: Any?) {
        castManager.executeMediaControl(mediaControl, data)
    }

    /**
     * Initializes the casting manager.
     *
     * @param context The context required for casting operations.
     */
    private fun initCastManager(context: Context) {
        castManager.init(context)
    }

    /**
     * Initializes the method channel for communication between Dart and native code.
     *
     * @param flutterEngine The [FlutterEngine] used to set up the method channel.
     */
    private fun initCastMethodChannel(flutterEngine: FlutterEngine) {
        castMethodChannel.init(flutterEngine)
    }

    /**
     * Invokes a method call to check the pro status.
     *
     * @param onSuccess A callback function that is executed when the pro status is successfully checked.
     */
    private fun invokeCheckProStatusMethod(onSuccess: (hasProAccess: Boolean) -> Unit) {
        castMethodChannel.invokeCheckProStatusMethod(onSuccess)
    }

    /**
     * Invokes a method call indicating that media has successfully disconnected.
     */
    private fun invokeMediaSuccessfullyDisconnectedMethod() {
        castMethodChannel.invokeMediaSuccessfullyDisconnectedMethod()
    }

    /**
     * Invokes a method call indicating that media playback has successfully finished.
     */
    private fun invokeMediaSuccessfullyFinishedMethod() {
        castMethodChannel.invokeMediaSuccessfullyFinishedMethod()
    }

    /**
     * Invokes a method call indicating that media playback has successfully paused.
     */
    private fun invokeMediaSuccessfullyPausedMethod() {
        castMethodChannel.invokeMediaSuccessfullyPausedMethod()
    }

    /**
     * Invokes a method call indicating that media has successfully started playing.
     */
    private fun invokeMediaSuccessfullyPlayingMethod() {
        castMethodChannel.invokeMediaSuccessfullyPlayingMethod()
    }

    /**
     * Invokes a method call when a device is ready for use.
     * The media returned by the callback is then cast to the device.
     *
     * @param device The [Device] object representing the connected device.
     */
    private fun invokeOnDeviceReadyMethod(device: Device) {
        // The callback turns the media that Flutter returns into a CastMediaCommand, so casting
        // also passes through the command observer.
        castMethodChannel.invokeOnDeviceReadyMethod(device) {
            sendCommand(CastCommand.CastMediaCommand(it))
        }
    }

    /**
     * Invokes a method call to update the current playback position.
     *
     * @param position The current position in the media playback to be updated.
     */
    private fun invokeUpdatePositionMethod(position: Long) {
        castMethodChannel.invokeUpdatePositionMethod(position)
    }

    /**
     * Checks whether the given device is the currently connected one.
     *
     * @param device The [Device] to compare.
     * @return true if it is the same device, otherwise false.
     */
    private fun isSameConnectedDevice(device: Device): Boolean {
        return castManager.isSameConnectedDevice(device)
    }

    /**
     * Sends command indicating that a device has been connected.
     *
     * @param device The [Device] that has been connected.
     */
    private fun onDeviceConnected(device: Device) {
        sendCommand(CastCommand.SendConnectedDeviceStatusCommand(device))
    }

    /**
     * Sends command indicating that a device has been disconnected.
     */
    private fun onDeviceDisconnected() {
        // Position updates are stopped before Flutter is told of the disconnect.
        removeMediaPositionListener()
        sendCommand(CastCommand.SendDisconnectedDeviceStatusCommand)
    }

    /**
     * Opens a dialog to pick a casting device.
     *
     * @param activity The [Activity] from which the dialog is opened.
     * @param onDeviceClick A callback to handle device selection.
     */
    private fun openDevicePicker(activity: Activity, onDeviceClick: (Device) -> Unit) {
        castManager.openDevicePicker(activity, onDeviceClick)
    }

    /**
     * Opens the device picker for selecting a target device.
     * After a device is picked, the pro status is checked and the device is connected or disconnected,
     * except for Samsung devices, which are not supported.
     *
     * @param activity The [FlutterFragmentActivity] used to open the device picker.
     */
    private fun openDiscoveryScreen(activity: FlutterFragmentActivity) {
        // The picker callback is not a coroutine, so a main-thread scope is launched to await the
        // suspending pro check.
        openDevicePicker(activity) { device ->
            CoroutineScope(Dispatchers.Main).launch {
                val isPro = getCheckProStatus()
                // A false answer ends here. The premium listener is invoked if one is set, and the
                // device is neither connected nor disconnected.
                if (!isPro) {
                    premiumScreenRequestListener?.invoke()
                    return@launch
                }
                // Matched case-insensitively anywhere in the name, so any device whose name
                // contains samsung gets only a toast.
                if (device.name.contains("samsung", true))
                    sendCommand(CastCommand.SamsungDeviceCastingNotSupportedCommand(device))
                else
                    sendCommand(CastCommand.ConnectOrDisconnectDeviceCommand(device))
            }
        }
    }

    /**
     * Stops the media position listener.
     */
    private fun removeMediaPositionListener() {
        castManager.removeMediaPositionListener()
    }

    /**
     * Sends a command to update the cast command live data.
     *
     * @param castCommand The [CastCommand] to be sent.
     */
    internal fun sendCommand(castCommand: CastCommand) {
        // Commands are posted rather than handled here, and the command observer acts on them.
        castCommandLiveData.postValue(castCommand)
    }

    fun addPremiumScreenRequestListener(premiumScreenRequestListener: () -> Unit) {
        // Only one listener is kept, and a later call replaces the earlier one.
        this.premiumScreenRequestListener = premiumScreenRequestListener
    }

    private fun setShouldSkipReconnection(shouldSkipReconnection: Boolean) {
        this.shouldSkipReconnection = shouldSkipReconnection
        Log.d("connectOrDisconnectDevice", "setShouldSkipReconnection: $shouldSkipReconnection")
    }

    /**
     * Initializes the casting system with the provided activity and Flutter engine.
     * This method sets up the casting manager, method channels, and observers required for casting functionality.
     *
     * @param activity The [FlutterFragmentActivity] where the casting functionality is managed.
     * @param flutterEngine The [FlutterEngine] that handles communication between Dart and native code.
     */
    fun init(
        activity: FlutterFragmentActivity,
        flutterEngine: FlutterEngine
    ) {
        // The manager and channel are set up before the listeners and observers that call into
        // them.
        initCastManager(activity)
        initCastMethodChannel(flutterEngine)

        addCastCommandObserver(activity)
        addCastMethodCallsListener()
        addPlayerObserver(activity)
        addDeviceConnectionObserver(activity)
    }

    fun updateShouldCastPremium(shouldCastPremium: Boolean) {
        this.shouldCastPremium = shouldCastPremium
    }
}
