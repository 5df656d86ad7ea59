// Stand-in for cling's org.fourthline.cling.model.meta.Service (not served by any registry): only
// the members the app and the other stand-ins call.
package org.fourthline.cling.model.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import org.fourthline.cling.model.types.ServiceType;

public abstract class Service<D extends Device, S extends Service> {
    private final ServiceType serviceType;
    private final String serviceId;
    private final Map<String, Action> actions = new LinkedHashMap<>();
    private D device;

    protected Service(ServiceType serviceType, String serviceId, Action[] actions) {
        this.serviceType = serviceType;
        this.serviceId = serviceId;
        if (actions != null) {
            for (Action action : actions) {
                this.actions.put(action.getName(), action);
                action.setService(this);
            }
        }
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public String getServiceId() {
        return serviceId;
    }

    /** Null when the service's SCPD does not list the action. */
    public Action getAction(String name) {
        return actions.get(name);
    }

    public Action[] getActions() {
        return actions.values().toArray(new Action[0]);
    }

    public D getDevice() {
        return device;
    }

    void setDevice(D device) {
        this.device = device;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") ServiceId: " + serviceId;
    }
}
