// Stand-in for cling's
// org.fourthline.cling.model.message.control.IncomingActionResponseMessage (not served by any
// registry): only the members the app and the other stand-ins call.
package org.fourthline.cling.model.message.control;

import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpResponse;

public class IncomingActionResponseMessage extends StreamResponseMessage {
    public IncomingActionResponseMessage(UpnpResponse operation, String body) {
        super(operation, body);
    }
}
