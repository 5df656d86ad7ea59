package app.foreground;

import java.util.Map;
import kotlin.jvm.functions.Function0;

public final class DlnaActionCall implements Function0 {
    public final X1.q params;
    public final DlnaController service;
    public final String actionName;
    public final Map arguments;
    public final boolean waitForResponse;

    public DlnaActionCall(X1.q methodCall, DlnaController dlnaController, String str, Map map, boolean z) {
        this.params = methodCall;
        this.service = dlnaController;
        this.actionName = str;
        this.arguments = map;
        this.waitForResponse = z;
    }

    /**
     * A missing deviceId becomes an empty string; any id findDevice cannot match throws
     * IllegalArgumentException. awaitUpnpService is given 3000.
     */
    @Override
    public final Object invoke() {
        String str = (String) params.R("deviceId");
        if (str == null) {
            str = "";
        }
        q3.c_2 upnpService = service.awaitUpnpService(3000);
        z3.g_2 device = DlnaController.findDevice(upnpService, str);
        if (device != null) {
            // Always targets the AVTransport service; TRUE is returned once executeAction returns.
            DlnaController.executeAction(upnpService, DlnaController.findService(device, "AVTransport"), actionName, arguments, waitForResponse);
            return Boolean.TRUE;
        }
        throw new IllegalArgumentException("DLNA device not found in Cling registry: " + str);
    }
}
