// Stand-in for cling's org.fourthline.cling.controlpoint.ControlPoint (not served by any
// registry): only the members the app and the other stand-ins call.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.registry.Registry;

public interface ControlPoint {
    UpnpServiceConfiguration getConfiguration();

    ProtocolFactory getProtocolFactory();

    Registry getRegistry();

    /** Searches for all devices (ST ssdp:all) with MX 3. */
    void search();

    void search(int mxSeconds);
}
