// Stand-in for cling's org.fourthline.cling.transport.Router (not served by any registry): only the
// members the app and the other stand-ins call.
package org.fourthline.cling.transport;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.protocol.ProtocolFactory;

public interface Router {
    UpnpServiceConfiguration getConfiguration();

    ProtocolFactory getProtocolFactory();

    boolean enable() throws RouterException;

    boolean disable() throws RouterException;

    void shutdown() throws RouterException;

    boolean isEnabled() throws RouterException;
}
