// Stand-in for cling's org.fourthline.cling.model.meta.Device (not served by any registry): only
// the members the app and the other stand-ins call.
package org.fourthline.cling.model.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class Device<DI extends DeviceIdentity, D extends Device, S extends Service> {
    private final DI identity;
    private final String deviceType;
    private final DeviceDetails details;
    protected final S[] services;
    protected final D[] embeddedDevices;
    private D parentDevice;

    @SuppressWarnings("unchecked")
    protected Device(DI identity, String deviceType, DeviceDetails details, S[] services, D[] embeddedDevices) {
        this.identity = identity;
        this.deviceType = deviceType;
        this.details = details;
        this.services = services;
        this.embeddedDevices = embeddedDevices;
        // A null services or embedded-devices array throws here, whereas cling's Device accepts
        // null for a device without services or embedded devices.
        for (S service : services) {
            service.setDevice(this);
        }
        for (D embedded : embeddedDevices) {
            ((Device) embedded).parentDevice = this;
        }
    }

    public DI getIdentity() {
        return identity;
    }

    /** The device type URN, e.g. "urn:schemas-upnp-org:device:MediaRenderer:1". */
    public String getType() {
        return deviceType;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    public S[] getServices() {
        return services;
    }

    public D[] getEmbeddedDevices() {
        return embeddedDevices;
    }

    public D getParentDevice() {
        return parentDevice;
    }

    public boolean isRoot() {
        return parentDevice == null;
    }

    /** The services of this device and of all its embedded devices. */
    @SuppressWarnings("unchecked")
    public List<S> findServices() {
        List<S> all = new ArrayList<>(Arrays.asList(services));
        for (D embedded : embeddedDevices) {
            all.addAll(((Device<DI, D, S>) embedded).findServices());
        }
        return all;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") Identity: " + identity + ", Root: " + isRoot();
    }
}
