/*
 * Answers Flutter method calls for several channels from one class, with the constructor's kind
 * choosing which command set onMethodCall serves against the shared MainActivity. Kind 0 starts
 * and stops the cast proxy foreground service, kind 1 warms or opens through EngineManager, kind 2
 * reports memory figures, kind 3 toggles the fullscreen cutout layout, kind 4 renders labels and
 * kind 5 runs DLNA discovery. Any other kind drives DLNA playback through the activity's
 * DlnaController. Work that needs the main thread goes through CastBridge.runOnMain or
 * EngineManager.runOnMain, and each branch answers the completer, hands it to a callback or task,
 * or reports notImplemented.
 */
package app.foreground;

import android.app.ActivityManager;
import android.content.Context;

import com.sytedor.tbg.wjapp.MainActivity;

import app.sequence.SequenceSeedAction;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Lazy;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class ChannelHandler implements MethodChannel.MethodCallHandler {
    /**
     * Values 0 to 5 select named command sets; any other value selects DLNA playback.
     */
    public final int kind;
    public final MainActivity activity;

    public ChannelHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result completer) {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                {
                    String str = methodCall.method;
                    // Only start and stop are handled here; any other method is notImplemented.
                    if (!Objects.equals(str, "start")) {
                        if (Objects.equals(str, "stop")) {
                            // A missing token becomes the empty string, so the stop task always
                            // receives a String.
                            String str2 = (String) methodCall.argument("requestToken");
                            if (str2 == null) {
                                str2 = "";
                            }
                            Context applicationContext = activity.getApplicationContext();
                            // The completer is wrapped for the stop task, which replies later;
                            // nothing is answered here.
                            SequenceSeedAction sequenceSeedAction = new SequenceSeedAction(3, completer);
                            CastBridge.runOnMain(new ForegroundStartTask(str2, sequenceSeedAction, applicationContext, 0));
                            return;
                        }
                        completer.notImplemented();
                        return;
                    }
                    // Blank names count as missing: trimming a whitespace-only name gives an empty
                    // string, which becomes null and then the fixed default name.
                    String limitedDeviceName = (String) methodCall.argument("deviceName");
                    if (limitedDeviceName != null) {
                        limitedDeviceName = StringsKt.trim((CharSequence) limitedDeviceName).toString();
                        if (limitedDeviceName.length() <= 0) {
                            limitedDeviceName = null;
                        }
                    }
                    if (limitedDeviceName == null) {
                        limitedDeviceName = "投屏设备";
                    }
                    String str3 = (String) methodCall.argument("requestToken");
                    // An absent token becomes empty, and CastStartAction then answers false at
                    // once without starting the service.
                    String str4 = str3 != null ? str3 : "";
                    // On the main thread runOnMain runs CastStartAction inline, so a throw from it
                    // reaches this catch and is reported as CAST_PROXY_FOREGROUND_FAILED instead
                    // of escaping the channel.
                    try {
                        Context applicationContext2 = activity.getApplicationContext();
                        ResultCallback resultCallback = new ResultCallback(1, completer);
                        CastBridge.runOnMain(new CastStartAction(str4, resultCallback, limitedDeviceName, applicationContext2));
                        return;
                    } catch (Throwable th) {
                        th.getMessage();
                        completer.error("CAST_PROXY_FOREGROUND_FAILED", "Cast proxy foreground service failed", null);
                        return;
                    }
                }
            case 1:
                {
                    Object obj = methodCall.arguments;
                    // Null or non-map arguments become an empty map, so warm and open always
                    // receive a map.
                    Map map = obj instanceof Map ? (Map) obj : null;
                    if (map == null) {
                        map = MapsKt.emptyMap();
                    }
                    String str5 = methodCall.method;
                    // warm replies true immediately; the DispatchTask runs later and its outcome
                    // is not reported back.
                    if (Objects.equals(str5, "warm")) {
                        Context applicationContext3 = activity.getApplicationContext();
                        EngineManager.runOnMain(new DispatchTask(0, applicationContext3, map));
                        completer.success(Boolean.TRUE);
                        return;
                    }
                    if (!Objects.equals(str5, "open")) {
                        completer.notImplemented();
                        return;
                    }
                    // open replies only when ForegroundStartTask invokes this callback with its
                    // Boolean.
                    ResultCallback resultCallback2 = new ResultCallback(0, completer);
                    EngineManager.runOnMain(new ForegroundStartTask(activity, map, resultCallback2));
                    return;
                }
            case 2:
                {
                    if (!Objects.equals(methodCall.method, "getMemoryInfo")) {
                        completer.notImplemented();
                        return;
                    }
                    // Shared zero for both fallback maps; every reply carries the same five keys,
                    // with zeros and false when memory data is unavailable.
                    Long zero = 0L;
                    // The instanceof check sends a null or unexpected service object down the
                    // fallback path.
                    Object systemService = activity.getSystemService("activity");
                    ActivityManager activityManager = null;
                    if (systemService instanceof ActivityManager) {
                        activityManager = (ActivityManager) systemService;
                    }
                    Map memoryInfoMap;
                    if (activityManager == null) {
                        Pair[] entries = new Pair[5];
                        entries[0] = new Pair("totalMemBytes", zero);
                        entries[1] = new Pair("availMemBytes", zero);
                        entries[2] = new Pair("thresholdBytes", zero);
                        Boolean bool = Boolean.FALSE;
                        entries[3] = new Pair("lowMemory", bool);
                        entries[4] = new Pair("isLowRamDevice", bool);
                        memoryInfoMap = MapsKt.mapOf(entries);
                    } else {
                        Pair[] entries = new Pair[5];
                        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                        // A RuntimeException from the service query yields the zero map rather
                        // than an error reply, so zero totals mean the figures were unavailable.
                        try {
                            activityManager.getMemoryInfo(memoryInfo);
                            boolean isLowRamDevice = activityManager.isLowRamDevice();
                            entries[0] = new Pair("totalMemBytes", Long.valueOf(memoryInfo.totalMem));
                            entries[1] = new Pair("availMemBytes", Long.valueOf(memoryInfo.availMem));
                            entries[2] = new Pair("thresholdBytes", Long.valueOf(memoryInfo.threshold));
                            entries[3] = new Pair("lowMemory", Boolean.valueOf(memoryInfo.lowMemory));
                            entries[4] = new Pair("isLowRamDevice", Boolean.valueOf(isLowRamDevice));
                            memoryInfoMap = MapsKt.mapOf(entries);
                        } catch (RuntimeException e) {
                            Pair[] fallbackEntries = new Pair[5];
                            fallbackEntries[0] = new Pair("totalMemBytes", zero);
                            fallbackEntries[1] = new Pair("availMemBytes", zero);
                            fallbackEntries[2] = new Pair("thresholdBytes", zero);
                            Boolean bool = Boolean.FALSE;
                            fallbackEntries[3] = new Pair("lowMemory", bool);
                            fallbackEntries[4] = new Pair("isLowRamDevice", bool);
                            memoryInfoMap = MapsKt.mapOf(fallbackEntries);
                        }
                    }
                    completer.success(memoryInfoMap);
                    return;
                }
            case 3:
                {
                    String str6 = (String) methodCall.argument("reason");
                    String str7 = methodCall.method;
                    // Only the two cutout methods are handled, and the reply is left to
                    // applyCutoutMode.
                    if (Objects.equals(str7, "enableFullscreenCutoutLayout")) {
                        activity.applyCutoutMode(true, completer);
                        return;
                    } else if (Objects.equals(str7, "restoreFullscreenCutoutLayout")) {
                        activity.applyCutoutMode(false, completer);
                        return;
                    } else {
                        completer.notImplemented();
                        return;
                    }
                }
            case 4:
                {
                    // engineHelper is a Kotlin Lazy; each recognised method calls getValue first,
                    // which forces its initialisation before anything else runs.
                    Lazy engineHelper = activity.engineHelper;
                    String str8 = methodCall.method;
                    if (str8 != null) {
                        // Hash codes are compared first and each branch then confirms with equals,
                        // so a name with a colliding hash cannot take the wrong branch.
                        int iHashCode = str8.hashCode();
                        if (iHashCode != -934592106) {
                            if (iHashCode != 682241097) {
                                // Both diagnostic methods only force the lazy helper and then
                                // report notImplemented.
                                if (iHashCode == 2099916950 && str8.equals("diagnosticFont")) {
                                    engineHelper.getValue();
                                    completer.notImplemented();
                                    return;
                                }
                            } else if (str8.equals("diagnosticProbe")) {
                                engineHelper.getValue();
                                completer.notImplemented();
                                return;
                            }
                        } else if (str8.equals("render")) {
                            engineHelper.getValue();
                            Object obj2 = methodCall.arguments;
                            // render needs a map; null or non-map arguments give bad_args without
                            // calling the renderer.
                            Map map2 = obj2 instanceof Map ? (Map) obj2 : null;
                            if (map2 == null) {
                                completer.error("bad_args", "Missing arguments", null);
                                return;
                            }
                            // Any Throwable from renderLabel is returned as render_failed with its
                            // message, which may be null.
                            try {
                                completer.success(LabelRenderer.renderLabel(map2));
                                return;
                            } catch (Throwable th2) {
                                completer.error("render_failed", th2.getMessage(), null);
                                return;
                            }
                        }
                    }
                    completer.notImplemented();
                    return;
                }
            case 5:
                {
                    String str9 = methodCall.method;
                    if (Objects.equals(str9, "discoverDevices")) {
                        // timeoutMs defaults to 10000 and requestId to 0 when absent.
                        Integer num = (Integer) methodCall.argument("timeoutMs");
                        int iIntValue = num != null ? num.intValue() : 10000;
                        Integer num2 = (Integer) methodCall.argument("requestId");
                        int iIntValue2 = num2 != null ? num2.intValue() : 0;
                        // Ids lower than the latest seen are rejected and equal ids pass: with
                        // sequence 5, request 4 is cancelled while 5 or 6 proceeds and becomes the
                        // new sequence.
                        if (iIntValue2 < activity.sequence) {
                            completer.error("DLNA_DISCOVERY_CANCELLED", "Superseded DLNA discovery request", null);
                            return;
                        }
                        // Both counters change before the channel check, so a request that then
                        // fails with DLNA_UNAVAILABLE still counts as the latest.
                        activity.sequence = iIntValue2;
                        activity.pendingValue = iIntValue2;
                        MethodChannel channel = activity.lifecycleChannel;
                        if (channel == null) {
                            completer.error("DLNA_UNAVAILABLE", "DLNA discovery channel unavailable", null);
                            return;
                        }
                        // The running discovery is stopped and the generation bumped under the
                        // controller's monitor before the new worker starts; the worker receives
                        // this generation, which tells its run apart from older ones.
                        DlnaController bridge = activity.getBridge();
                        bridge.discovery.stop();
                        int generation;
                        synchronized (bridge) {
                            bridge.discoveryGeneration++;
                            generation = bridge.discoveryGeneration;
                        }
                        // The completer goes to the worker, which owns the reply; the daemon flag
                        // keeps the thread from holding the process open.
                        ViewportTask viewportTask = new ViewportTask(iIntValue, bridge, generation, completer, channel, iIntValue2);
                        Thread thread = new Thread(viewportTask);
                        thread.setName("xht-cling-dlna-discovery");
                        thread.setDaemon(true);
                        thread.start();
                        return;
                    }
                    if (!Objects.equals(str9, "stopDiscovery")) {
                        completer.notImplemented();
                        return;
                    }
                    // Reports whether discovery was actually halted.
                    boolean stopped = true;
                    Integer num4 = (Integer) methodCall.argument("requestId");
                    Integer num5 = activity.pendingValue;
                    // Only a mismatch between two known ids blocks the stop, and a missing
                    // requestId or pending id stops unconditionally: with pending 7, request 6
                    // answers false, while request 7 or none stops.
                    if (num4 != null && num5 != null && !num4.equals(num5)) {
                        // A newer discovery request is active; leave it running.
                        stopped = false;
                    } else {
                        // Reads the bridge field directly and skips the stop when no controller
                        // exists; the generation is bumped before stopping, in the same order used
                        // when discovery starts.
                        activity.pendingValue = null;
                        DlnaController dlnaController = activity.bridge;
                        if (dlnaController != null) {
                            synchronized (dlnaController) {
                                dlnaController.discoveryGeneration++;
                            }
                            dlnaController.discovery.stop();
                        }
                    }
                    completer.success(Boolean.valueOf(stopped));
                    return;
                }
            default:
                {
                    // Commands that need a controller obtain it through getBridge, while stop,
                    // disconnect and release read the bridge field and answer true when none
                    // exists.
                    String str11 = methodCall.method;
                    if (str11 != null) {
                        switch (str11) {
                            case "play":
                                {
                                    DlnaController bridge2 = activity.getBridge();
                                    // InstanceID 0 and Speed 1 are the AVTransport Play arguments;
                                    // the final DlnaActionCall flag is false here and true for
                                    // Seek and Pause.
                                    Map mapMapOf = MapsKt.mapOf(new Pair("InstanceID", "0"), new Pair("Speed", "1"));
                                    bridge2.runCommand(completer, new DlnaActionCall(methodCall, bridge2, "Play", mapMapOf, false));
                                    return;
                                }
                            case "seek":
                                {
                                    DlnaController bridge3 = activity.getBridge();
                                    // positionMs defaults to 0 and is truncated to whole seconds,
                                    // negatives clamp to zero, and the result becomes HH:MM:SS.
                                    // For example 3725000 ms gives 3725 s, that is 1 h, 2 min, 5
                                    // s, sent as Target 01:02:05 with Unit REL_TIME; -1500 ms
                                    // gives -1 s and clamps to 00:00:00.
                                    Integer num6 = (Integer) methodCall.argument("positionMs");
                                    int iIntValue3 = num6 != null ? num6.intValue() : 0;
                                    Pair instanceEntry = new Pair("InstanceID", "0");
                                    Pair unitEntry = new Pair("Unit", "REL_TIME");
                                    long seconds = (long) iIntValue3 / 1000;
                                    if (seconds < 0L) {
                                        seconds = 0L;
                                    }
                                    // Locale.US keeps the digits ASCII whatever the device locale;
                                    // hours above 99 simply widen the first field.
                                    String target = String.format(Locale.US, "%02d:%02d:%02d",
                                            Arrays.copyOf(new Object[]{seconds / 3600, (seconds % 3600) / 60, seconds % 60}, 3));
                                    Map mapMapOf2 = MapsKt.mapOf(instanceEntry, unitEntry, new Pair("Target", target));
                                    bridge3.runCommand(completer, new DlnaActionCall(methodCall, bridge3, "Seek", mapMapOf2, true));
                                    return;
                                }
                            case "stop":
                                {
                                    // stop and disconnect share one path: stopSession receives the
                                    // completer and replies.
                                    DlnaController dlnaController2 = activity.bridge;
                                    if (dlnaController2 != null) {
                                        dlnaController2.stopSession(methodCall, completer);
                                        return;
                                    }
                                    completer.success(Boolean.TRUE);
                                    return;
                                }
                            case "pause":
                                {
                                    DlnaController bridge4 = activity.getBridge();
                                    Map mapMapOf3 = MapsKt.mapOf(new Pair("InstanceID", "0"));
                                    bridge4.runCommand(completer, new DlnaActionCall(methodCall, bridge4, "Pause", mapMapOf3, true));
                                    return;
                                }
                            case "disconnect":
                                {
                                    DlnaController dlnaController3 = activity.bridge;
                                    if (dlnaController3 != null) {
                                        dlnaController3.stopSession(methodCall, completer);
                                        return;
                                    }
                                    completer.success(Boolean.TRUE);
                                    return;
                                }
                            case "setVolume":
                                {
                                    // setVolume, connect and loadMedia all go through runCommand
                                    // with a DlnaCommandTask, differing only in the kind value
                                    // passed (2, 0, 1).
                                    DlnaController bridge5 = activity.getBridge();
                                    bridge5.runCommand(completer, new DlnaCommandTask(methodCall, bridge5, 2));
                                    return;
                                }
                            case "connect":
                                {
                                    DlnaController bridge6 = activity.getBridge();
                                    bridge6.runCommand(completer, new DlnaCommandTask(methodCall, bridge6, 0));
                                    return;
                                }
                            case "release":
                                {
                                    // Clears the pending discovery id, releases any controller and
                                    // drops the reference, so a later command reaches getBridge
                                    // with the field null.
                                    activity.pendingValue = null;
                                    DlnaController dlnaController4 = activity.bridge;
                                    if (dlnaController4 != null) {
                                        dlnaController4.release();
                                    }
                                    activity.bridge = null;
                                    completer.success(Boolean.TRUE);
                                    return;
                                }
                            case "loadMedia":
                                {
                                    DlnaController bridge7 = activity.getBridge();
                                    bridge7.runCommand(completer, new DlnaCommandTask(methodCall, bridge7, 1));
                                    return;
                                }
                            default:
                                break;
                        }
                    }
                    // Null method names and unrecognised names both end here.
                    completer.notImplemented();
                    return;
                }
        }
    }
}
