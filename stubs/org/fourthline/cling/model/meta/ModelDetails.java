// Stand-in for cling's org.fourthline.cling.model.meta.ModelDetails (not served by any registry):
// only the members the app and the other stand-ins call.
package org.fourthline.cling.model.meta;

public class ModelDetails {
    private final String modelName;

    public ModelDetails(String modelName) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return modelName;
    }
}
