// Stand-in for cling's org.fourthline.cling.model.message.StreamResponseMessage (not served by any
// registry): only the members the app and the other stand-ins call.
package org.fourthline.cling.model.message;

public class StreamResponseMessage extends UpnpMessage<UpnpResponse> {
    public StreamResponseMessage(UpnpResponse operation, String body) {
        super(operation, body);
    }
}
