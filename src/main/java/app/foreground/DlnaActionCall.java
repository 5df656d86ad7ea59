/*
 * Runs one UPnP AVTransport action, as a Function0 task, on the device named by a Flutter call's
 * deviceId argument. invoke waits for the controller's control point with a 3000 limit and finds
 * the device in that service's registry. It then invokes the stored action with the stored
 * arguments and returns true, or throws IllegalArgumentException when no device matches.
 */
package app.foreground;

import io.flutter.plugin.common.MethodCall;
import java.util.Map;
import kotlin.jvm.functions.Function0;
import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.RemoteDevice;

public final class DlnaActionCall implements Function0 {
    public final MethodCall params;
    public final DlnaController service;
    public final String actionName;
    public final Map arguments;
    public final boolean waitForResponse;

    public DlnaActionCall(MethodCall methodCall, DlnaController dlnaController, String str, Map map, boolean z) {
        this.params = methodCall;
        this.service = dlnaController;
        this.actionName = str;
        this.arguments = map;
        this.waitForResponse = z;
    }

    @Override
    public final Object invoke() {
        String str = (String) params.argument("deviceId");
        // A missing deviceId is looked up as the empty string.
        if (str == null) {
            str = "";
        }
        AndroidUpnpService upnpService = service.awaitControlPoint(3000);
        RemoteDevice device = DlnaController.findDevice(upnpService, str);
        if (device != null) {
            // Whether the call waits for the device's reply is decided by waitForResponse. TRUE is
            // returned once invokeAction returns.
            DlnaController.invokeAction(upnpService, DlnaController.findService(device, "AVTransport"), actionName, arguments, waitForResponse);
            return Boolean.TRUE;
        }
        throw new IllegalArgumentException("DLNA device not found in Cling registry: " + str);
    }
}
