// Stand-in for cling's org.fourthline.cling.model.meta.Action (not served by any registry): only
// the members the app and the other stand-ins call. Arguments are kept as names and directions
// read from the service's SCPD.
package org.fourthline.cling.model.meta;

import java.util.Collections;
import java.util.List;

public class Action {
    private final String name;
    private final List<String> inputArgumentNames;
    private final List<String> outputArgumentNames;
    private Service service;

    public Action(String name, List<String> inputArgumentNames, List<String> outputArgumentNames) {
        this.name = name;
        this.inputArgumentNames = Collections.unmodifiableList(inputArgumentNames);
        this.outputArgumentNames = Collections.unmodifiableList(outputArgumentNames);
    }

    public String getName() {
        return name;
    }

    public List<String> getInputArgumentNames() {
        return inputArgumentNames;
    }

    public List<String> getOutputArgumentNames() {
        return outputArgumentNames;
    }

    public Service getService() {
        return service;
    }

    void setService(Service service) {
        this.service = service;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ", " + name + ") " + (service != null ? service.getServiceType() : "");
    }
}
