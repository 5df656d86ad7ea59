package app.foreground;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.UDN;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * The DLNA controller behind "x0.l0" and "x0.l1" (MainActivity.getBridge). It binds
 * XhtDlnaBrowserService for its UPnP control point, runs discovery passes over the control point's
 * registry (falling back to the raw SSDP DlnaDiscovery), and runs AVTransport and RenderingControl
 * actions on a command thread, completing each Dart call on the main thread.
 */
public final class DlnaController {
    /** How long an awaited action may take before the call fails. */
    public static final long ACTION_TIMEOUT_MS = 10000;
    /** Pause between two rounds of a search pass over the registry. */
    public static final long SEARCH_ROUND_MS = 250;

    public final Context context;
    public final DlnaDiscovery discovery;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ServiceConnector connection = new ServiceConnector(0, this);
    public final ExecutorService commandExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "xht-dlna-command");
        thread.setDaemon(true);
        return thread;
    });

    /** Guards the binding state below; waiters are woken with notifyAll on every change. */
    public final Object lock = new Object();
    public AndroidUpnpService binder;
    public boolean bound;
    public boolean connecting;
    public boolean requested;

    /** Advanced under this object's monitor by each discovery start, stop and release. */
    public int discoveryGeneration;

    public DlnaController(Context context, DlnaDiscovery discovery) {
        this.context = context;
        this.discovery = discovery;
    }

    public final synchronized boolean isCurrent(int generation) {
        return generation == this.discoveryGeneration;
    }

    /**
     * Returns the bound control point, binding the service first if needed, waiting up to
     * timeoutMs. Throws IllegalStateException when the service is not there in time or the bind
     * failed.
     */
    public final AndroidUpnpService awaitControlPoint(long timeoutMs) {
        boolean bind = false;
        synchronized (lock) {
            requested = true;
            if (binder == null && !connecting) {
                connecting = true;
                bind = true;
            }
        }
        if (bind) {
            mainHandler.post(new DlnaBindTask(this, 0));
        }
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        synchronized (lock) {
            try {
                while (!(bound && binder != null)) {
                    long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                    // A failed bind clears connecting, so waiting longer would not help.
                    if (left <= 0 || (!connecting && binder == null)) {
                        break;
                    }
                    lock.wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for the Cling UPnP service", e);
            }
            if (bound && binder != null) {
                return binder;
            }
        }
        throw new IllegalStateException("Cling UPnP service unavailable after " + timeoutMs + " ms");
    }

    /** Called once the service is bound for a requester: starts filling the registry. */
    public final void onBound() {
        AndroidUpnpService upnpService;
        synchronized (lock) {
            upnpService = binder;
        }
        if (upnpService != null) {
            upnpService.getControlPoint().search();
        }
    }

    /**
     * One cling discovery pass of searchMs: searches, then every round probes each renderer (a
     * device with AVTransport) of the registry with UrlReachabilityProbe. A newly reachable one is
     * added, an unreachable one dropped, and each change is passed to onUpdate. Ends early when the
     * generation is superseded. Returns the device maps found.
     */
    public final List<Map<String, Object>> searchOnce(int searchMs, int generation, DeviceUpdateCallback onUpdate) {
        AndroidUpnpService upnpService = awaitControlPoint(3000);
        upnpService.getControlPoint().search();
        LinkedHashMap<String, Map<String, Object>> found = new LinkedHashMap<>();
        ExecutorService probes = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "xht-cling-dlna-probe");
            thread.setDaemon(true);
            return thread;
        });
        try {
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(searchMs);
            while (isCurrent(generation)) {
                List<RemoteDevice> renderers = new ArrayList<>();
                for (RemoteDevice device : upnpService.getRegistry().getRemoteDevices()) {
                    if (hasService(device, "AVTransport")) {
                        renderers.add(device);
                    }
                }
                List<Callable<Object>> tasks = new ArrayList<>();
                for (RemoteDevice device : renderers) {
                    tasks.add(new UrlReachabilityProbe(this, generation, device, found));
                }
                List<Future<Object>> answers = probes.invokeAll(tasks);
                boolean changed = false;
                for (int i = 0; i < renderers.size(); i++) {
                    RemoteDevice device = renderers.get(i);
                    Object answer;
                    try {
                        answer = answers.get(i).get();
                    } catch (Exception e) {
                        answer = 0;
                    }
                    String id = device.getIdentity().getUdn().toString();
                    if (Integer.valueOf(1).equals(answer)) {
                        found.put(id, deviceMap(device));
                        changed = true;
                    } else if (Integer.valueOf(0).equals(answer) && found.remove(id) != null) {
                        changed = true;
                    }
                }
                if (changed && isCurrent(generation)) {
                    onUpdate.invoke(new ArrayList<>(found.values()));
                }
                long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (left <= 0) {
                    break;
                }
                Thread.sleep(Math.min(SEARCH_ROUND_MS, left));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("DLNA search interrupted", e);
        } finally {
            probes.shutdownNow();
        }
        return new ArrayList<>(found.values());
    }

    /** Whether the map of found devices already holds this device (by its UDN). */
    public static boolean isKnownDevice(LinkedHashMap found, RemoteDevice device) {
        return found.containsKey(device.getIdentity().getUdn().toString());
    }

    /** The registry's device with this id ("uuid:..."), embedded devices included, else null. */
    public static RemoteDevice findDevice(AndroidUpnpService upnpService, String deviceId) {
        if (deviceId.trim().isEmpty()) {
            return null;
        }
        Device device = upnpService.getRegistry().getDevice(UDN.valueOf(deviceId), false);
        return device instanceof RemoteDevice ? (RemoteDevice) device : null;
    }

    /** The device's service of this type (e.g. "AVTransport"); throws when it has none. */
    public static RemoteService findService(RemoteDevice device, String serviceType) {
        for (RemoteService service : device.findServices()) {
            if (service.getServiceType().getType().equals(serviceType)) {
                return service;
            }
        }
        throw new IllegalArgumentException("DLNA device has no " + serviceType + " service: "
                + device.getIdentity().getUdn());
    }

    private static boolean hasService(RemoteDevice device, String serviceType) {
        for (RemoteService service : device.findServices()) {
            if (service.getServiceType().getType().equals(serviceType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends one action through the control point. With waitForResponse it waits for the answer
     * (at most ACTION_TIMEOUT_MS) and throws IllegalStateException with the error text when the
     * action failed; without, it returns once the action is queued.
     */
    public static void invokeAction(AndroidUpnpService upnpService, RemoteService service, String actionName,
                                    Map arguments, boolean waitForResponse) {
        Action action = service.getAction(actionName);
        if (action == null) {
            throw new IllegalArgumentException("DLNA action " + actionName + " not offered by "
                    + service.getServiceType());
        }
        ActionInvocation invocation = new ActionInvocation(action);
        for (Iterator it = arguments.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            invocation.setInput((String) entry.getKey(), entry.getValue());
        }
        CountDownLatch done = new CountDownLatch(1);
        Ref.ObjectRef error = new Ref.ObjectRef();
        ActionCallback callback = new ActionCallback(invocation, done, error);
        ControlPoint controlPoint = upnpService.getControlPoint();
        synchronized (callback) {
            callback.callback = controlPoint;
        }
        controlPoint.getConfiguration().getSyncProtocolExecutorService().submit(callback);
        if (!waitForResponse) {
            return;
        }
        try {
            if (!done.await(ACTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("DLNA action " + actionName + " timed out");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for DLNA action " + actionName, e);
        }
        if (error.element != null) {
            throw new IllegalStateException((String) error.element);
        }
    }

    /** Escapes the five XML special characters. */
    public static String escapeXml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The device as Dart gets it, the same map the raw SSDP discovery builds: id, name, address,
     * port and metadata (description location and control URLs, manufacturer, model).
     */
    public static Map<String, Object> deviceMap(RemoteDevice device) {
        URL location = device.getIdentity().getDescriptorURL();
        DeviceDetails details = device.getDetails();
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("descriptionLocation", location.toString());
        putControlUrl(metadata, device, "AVTransport", "avTransportControlUrl");
        putControlUrl(metadata, device, "RenderingControl", "renderingControlUrl");
        putControlUrl(metadata, device, "ConnectionManager", "connectionManagerControlUrl");
        if (details != null && details.getManufacturerDetails() != null
                && details.getManufacturerDetails().getManufacturer() != null) {
            metadata.put("manufacturer", details.getManufacturerDetails().getManufacturer());
        }
        if (details != null && details.getModelDetails() != null && details.getModelDetails().getModelName() != null) {
            metadata.put("modelName", details.getModelDetails().getModelName());
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", device.getIdentity().getUdn().toString());
        map.put("name", details != null && details.getFriendlyName() != null ? details.getFriendlyName() : "Unknown");
        map.put("address", location.getHost());
        map.put("port", location.getPort() > 0 ? location.getPort() : location.getDefaultPort());
        map.put("metadata", metadata);
        return map;
    }

    private static void putControlUrl(Map<String, Object> metadata, RemoteDevice device, String type, String key) {
        for (RemoteService service : device.findServices()) {
            if (service.getServiceType().getType().equals(type) && service.getControlURI() != null) {
                try {
                    metadata.put(key, device.normalizeURI(service.getControlURI()).toString());
                } catch (IllegalArgumentException ignored) {
                    // left out, as the raw discovery leaves out what it can't resolve
                }
                return;
            }
        }
    }

    /** Runs a command on the command thread; its value or failure completes the call on main. */
    public final void runCommand(MethodChannel.Result completer, Function0 command) {
        commandExecutor.execute(new DispatchTask4(this, completer, command, 0));
    }

    /** "stop" and "disconnect": stops the device's transport; with no device id there is nothing to stop. */
    public final void stopSession(MethodCall call, MethodChannel.Result completer) {
        String deviceId = call.argument("deviceId");
        if (deviceId == null || deviceId.trim().isEmpty()) {
            completer.success(Boolean.TRUE);
            return;
        }
        runCommand(completer, new DlnaActionCall(call, this, "Stop",
                MapsKt.mapOf(new Pair("InstanceID", "0")), true));
    }

    /** Cancels discovery, unbinds the service and lets queued commands finish. */
    public final void release() {
        synchronized (this) {
            discoveryGeneration++;
        }
        discovery.stop();
        new DlnaBindTask(this, 1).run();
        commandExecutor.shutdown();
    }
}
