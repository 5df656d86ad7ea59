// Stand-in for cling's org.fourthline.cling.model.meta.RemoteService (not served by any
// registry): only the members the app and the other stand-ins call.
package org.fourthline.cling.model.meta;

import java.net.URI;

import org.fourthline.cling.model.types.ServiceType;

public class RemoteService extends Service<RemoteDevice, RemoteService> {
    private final URI descriptorURI;
    private final URI controlURI;
    private final URI eventSubscriptionURI;

    /**
     * Takes the service ID as a string and no state variables; cling's constructor takes a
     * ServiceId and state variables.
     */
    public RemoteService(ServiceType serviceType, String serviceId, URI descriptorURI, URI controlURI,
                         URI eventSubscriptionURI, Action[] actions) {
        super(serviceType, serviceId, actions);
        this.descriptorURI = descriptorURI;
        this.controlURI = controlURI;
        this.eventSubscriptionURI = eventSubscriptionURI;
    }

    public URI getDescriptorURI() {
        return descriptorURI;
    }

    public URI getControlURI() {
        return controlURI;
    }

    public URI getEventSubscriptionURI() {
        return eventSubscriptionURI;
    }
}
