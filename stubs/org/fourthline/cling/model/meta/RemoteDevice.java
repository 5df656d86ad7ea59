// Stand-in for cling's org.fourthline.cling.model.meta.RemoteDevice (not served by any registry):
// only the members the app and the other stand-ins call.
package org.fourthline.cling.model.meta;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class RemoteDevice extends Device<RemoteDeviceIdentity, RemoteDevice, RemoteService> {

    public RemoteDevice(RemoteDeviceIdentity identity, String deviceType, DeviceDetails details,
                        RemoteService[] services, RemoteDevice[] embeddedDevices) {
        super(identity, deviceType, details, services, embeddedDevices);
    }

    /**
     * Resolves a URI of the description against the base URL (URLBase, else the descriptor URL).
     * Throws IllegalArgumentException when that fails.
     */
    public URL normalizeURI(URI relativeOrAbsoluteURI) {
        URL base = getDetails() != null && getDetails().getBaseURL() != null
                ? getDetails().getBaseURL()
                : getIdentity().getDescriptorURL();
        try {
            return new URL(base, relativeOrAbsoluteURI.toString());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Relative URI can't be resolved: " + relativeOrAbsoluteURI, e);
        }
    }
}
