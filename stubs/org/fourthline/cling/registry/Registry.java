// Stand-in for cling's org.fourthline.cling.registry.Registry (not served by any registry): only
// the members the app and the other stand-ins call.
package org.fourthline.cling.registry;

import java.util.Collection;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.UDN;

public interface Registry {
    void addDevice(RemoteDevice device);

    /** rootOnly false also finds embedded devices. */
    Device getDevice(UDN udn, boolean rootOnly);

    RemoteDevice getRemoteDevice(UDN udn, boolean rootOnly);

    Collection<RemoteDevice> getRemoteDevices();

    void removeAllRemoteDevices();

    void shutdown();
}
