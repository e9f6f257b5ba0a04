/*
 * Stand-in for the TV-casting SDK's ConnectableDevice (the SDK is not served): a TV that the host
 * makes and puts on the network through DiscoveryManager.addDevice. connect and disconnect tell the
 * device listeners at once; its MediaPlayer capability is a StandInTvPlayer.
 */
package com.connectsdk.device;

import com.connectsdk.core.MediaInfo;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectableDevice {
    private final String id;
    private final String friendlyName;
    private final String ipAddress;
    private final String serviceName;
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private final StandInTvPlayer player = new StandInTvPlayer();
    private volatile boolean connected;

    /** serviceName: the ID of the service it speaks, such as CastService.ID. */
    public ConnectableDevice(String id, String friendlyName, String ipAddress, String serviceName) {
        this.id = id;
        this.friendlyName = friendlyName;
        this.ipAddress = ipAddress;
        this.serviceName = serviceName;
    }

    public String getId() {
        return id;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getConnectedServiceNames() {
        return serviceName;
    }

    public boolean isConnected() {
        return connected;
    }

    public void addListener(ConnectableDeviceListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    public void connect() {
        connected = true;
        for (ConnectableDeviceListener listener : listeners) {
            listener.onDeviceReady(this);
        }
    }

    public void disconnect() {
        connected = false;
        for (ConnectableDeviceListener listener : listeners) {
            listener.onDeviceDisconnected(this);
        }
    }

    /** The player, for MediaPlayer or MediaControl; null for any other capability. */
    public <T> T getCapability(Class<T> capability) {
        return capability.isInstance(player) ? capability.cast(player) : null;
    }

    /** Host side: what the TV was last asked to play, null before that. */
    public MediaInfo getPlayingMedia() {
        return player.getMediaInfo();
    }

    /** The device picker lists devices by this. */
    @Override
    public String toString() {
        return friendlyName;
    }
}
