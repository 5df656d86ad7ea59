// Stand-in for cling's org.fourthline.cling.protocol.ProtocolFactoryImpl (not served by any
// registry): only the members the app and the other stand-ins call.
package org.fourthline.cling.protocol;

import java.net.URL;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.protocol.sync.SendingAction;

public class ProtocolFactoryImpl implements ProtocolFactory {
    protected final UpnpService upnpService;

    public ProtocolFactoryImpl(UpnpService upnpService) {
        this.upnpService = upnpService;
    }

    @Override
    public UpnpService getUpnpService() {
        return upnpService;
    }

    @Override
    public SendingAction createSendingAction(ActionInvocation actionInvocation, URL controlURL) {
        return new SendingAction(getUpnpService(), actionInvocation, controlURL);
    }
}
