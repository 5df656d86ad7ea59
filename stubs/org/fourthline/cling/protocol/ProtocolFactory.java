// Stand-in for cling's org.fourthline.cling.protocol.ProtocolFactory (not served by any registry):
// only the members the app and the other stand-ins call.
package org.fourthline.cling.protocol;

import java.net.URL;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.protocol.sync.SendingAction;

public interface ProtocolFactory {
    UpnpService getUpnpService();

    SendingAction createSendingAction(ActionInvocation actionInvocation, URL controlURL);
}
