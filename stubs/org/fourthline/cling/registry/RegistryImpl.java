// Stand-in for cling's org.fourthline.cling.registry.RegistryImpl (not served by any registry):
// remote devices by UDN; a device found again replaces the one held.
package org.fourthline.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.UDN;

public class RegistryImpl implements Registry {
    protected final UpnpService upnpService;
    private final Map<UDN, RemoteDevice> remoteDevices = new LinkedHashMap<>();

    public RegistryImpl(UpnpService upnpService) {
        this.upnpService = upnpService;
    }

    @Override
    public synchronized void addDevice(RemoteDevice device) {
        // A device with a UDN already held simply replaces it here, and nothing else happens: this
        // stub keeps no local devices, no expiry by max-age and no registry listeners, whereas
        // cling's registry notifies its listeners of added devices.
        remoteDevices.put(device.getIdentity().getUdn(), device);
    }

    @Override
    public synchronized Device getDevice(UDN udn, boolean rootOnly) {
        return getRemoteDevice(udn, rootOnly);
    }

    @Override
    public synchronized RemoteDevice getRemoteDevice(UDN udn, boolean rootOnly) {
        RemoteDevice root = remoteDevices.get(udn);
        if (root != null || rootOnly) {
            return root;
        }
        for (RemoteDevice device : remoteDevices.values()) {
            RemoteDevice found = findEmbedded(device, udn);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static RemoteDevice findEmbedded(RemoteDevice device, UDN udn) {
        for (RemoteDevice embedded : device.getEmbeddedDevices()) {
            if (embedded.getIdentity().getUdn().equals(udn)) {
                return embedded;
            }
            RemoteDevice found = findEmbedded(embedded, udn);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public synchronized Collection<RemoteDevice> getRemoteDevices() {
        return new ArrayList<>(remoteDevices.values());
    }

    @Override
    public synchronized void removeAllRemoteDevices() {
        remoteDevices.clear();
    }

    @Override
    public synchronized void shutdown() {
        remoteDevices.clear();
    }
}
