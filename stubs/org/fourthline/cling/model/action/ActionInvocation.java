// Stand-in for cling's org.fourthline.cling.model.action.ActionInvocation (not served by any
// registry): only the members the app and the other stand-ins call.
package org.fourthline.cling.model.action;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.fourthline.cling.model.meta.Action;

/**
 * Unlike cling's ActionInvocation, any argument name is kept here along with the raw value and
 * outputs are plain strings; cling rejects names the action does not declare.
 */
public class ActionInvocation {
    protected final Action action;
    protected final Map<String, Object> input = new LinkedHashMap<>();
    protected final Map<String, String> output = new LinkedHashMap<>();
    protected ActionException failure;

    public ActionInvocation(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    public void setInput(String argumentName, Object value) {
        input.put(argumentName, value);
    }

    public Map<String, Object> getInputMap() {
        return Collections.unmodifiableMap(input);
    }

    public void setOutput(String argumentName, String value) {
        output.put(argumentName, value);
    }

    public String getOutput(String argumentName) {
        return output.get(argumentName);
    }

    public Map<String, String> getOutputMap() {
        return Collections.unmodifiableMap(output);
    }

    public ActionException getFailure() {
        return failure;
    }

    public void setFailure(ActionException failure) {
        this.failure = failure;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + action;
    }
}
