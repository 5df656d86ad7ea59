// Stand-in for cling's org.fourthline.cling.model.message.UpnpMessage (not served by any
// registry): only the members the app and the other stand-ins call.
package org.fourthline.cling.model.message;

public abstract class UpnpMessage<O> {
    private final O operation;
    private final String body;

    protected UpnpMessage(O operation, String body) {
        this.operation = operation;
        this.body = body;
    }

    public O getOperation() {
        return operation;
    }

    public String getBodyString() {
        return body;
    }
}
