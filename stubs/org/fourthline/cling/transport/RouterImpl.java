// Stand-in for cling's org.fourthline.cling.transport.RouterImpl (not served by any registry).
// It only keeps the enabled state: the stand-in control point opens its own sockets per search.
package org.fourthline.cling.transport;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.protocol.ProtocolFactory;

public class RouterImpl implements Router {
    protected final UpnpServiceConfiguration configuration;
    protected final ProtocolFactory protocolFactory;
    protected volatile boolean enabled;

    public RouterImpl(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory) {
        this.configuration = configuration;
        this.protocolFactory = protocolFactory;
    }

    @Override
    public UpnpServiceConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public ProtocolFactory getProtocolFactory() {
        return protocolFactory;
    }

    /**
     * This only flips the flag, whereas cling's RouterImpl opens its multicast, datagram and
     * stream transports on enable.
     */
    @Override
    public boolean enable() throws RouterException {
        boolean changed = !enabled;
        enabled = true;
        return changed;
    }

    @Override
    public boolean disable() throws RouterException {
        boolean changed = enabled;
        enabled = false;
        return changed;
    }

    @Override
    public void shutdown() throws RouterException {
        disable();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
