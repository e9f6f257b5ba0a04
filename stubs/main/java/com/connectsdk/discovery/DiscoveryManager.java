/*
 * Stand-in for the TV-casting SDK's DiscoveryManager (the SDK is not served). There is no network
 * scan: the host puts stand-in TVs on the "network" with addDevice (and takes them off with
 * removeDevice). While discovery runs, every such TV whose service is registered is found and the
 * listeners are told.
 */
package com.connectsdk.discovery;

import android.content.Context;
import com.connectsdk.device.ConnectableDevice;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager {
    private static DiscoveryManager instance;

    private final List<ConnectableDevice> network = new ArrayList<>();
    private final Map<String, ConnectableDevice> found = new LinkedHashMap<>();
    private final Set<String> serviceIds = new HashSet<>();
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    private boolean started;

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DiscoveryManager();
        }
    }

    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DiscoveryManager.init was not called");
        }
        return instance;
    }

    /** The service's name is its public static ID field. */
    public synchronized void registerDeviceService(Class<?> deviceClass, Class<?> discoveryClass) {
        try {
            serviceIds.add((String) deviceClass.getField("ID").get(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(deviceClass + " has no ID", e);
        }
    }

    public void addListener(DiscoveryManagerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        List<ConnectableDevice> onNetwork;
        synchronized (this) {
            started = true;
            onNetwork = new ArrayList<>(network);
        }
        for (ConnectableDevice device : onNetwork) {
            find(device);
        }
    }

    public synchronized void stop() {
        started = false;
    }

    /** Keyed by IP address, in the order found. */
    public synchronized Map<String, ConnectableDevice> getAllDevices() {
        return new LinkedHashMap<>(found);
    }

    /** Host side: a stand-in TV appears on the network. */
    public void addDevice(ConnectableDevice device) {
        synchronized (this) {
            network.add(device);
            if (!started) return;
        }
        find(device);
    }

    /** Host side: a stand-in TV leaves the network. */
    public void removeDevice(ConnectableDevice device) {
        boolean wasFound;
        synchronized (this) {
            network.remove(device);
            wasFound = found.remove(device.getIpAddress()) != null;
        }
        if (wasFound) {
            for (DiscoveryManagerListener listener : listeners) {
                listener.onDeviceRemoved(this, device);
            }
        }
    }

    private void find(ConnectableDevice device) {
        synchronized (this) {
            if (!serviceIds.contains(device.getConnectedServiceNames())) return;
            found.put(device.getIpAddress(), device);
        }
        for (DiscoveryManagerListener listener : listeners) {
            listener.onDeviceAdded(this, device);
        }
    }
}
