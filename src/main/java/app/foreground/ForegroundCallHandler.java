/*
 * Packs several callbacks into one class: mode picks the behaviour, and first and second hold two
 * payload objects whose types depend on which interface is used. As the foreground method channel
 * handler it reads loosely typed arguments and checks the caller's owner token against
 * DownloadForegroundHub. It then either answers at once with an accepted-info map (generation,
 * reason, accepted flag) or posts the work to the main thread or the timeout tracker's executor.
 * The other interfaces forward media3 events to listeners or score decoders, each casting first
 * and second to its own expected types, so an instance built for one role must not be used for
 * another.
 */
package app.foreground;

import android.content.Context;
import android.os.Handler;

import app.sequence.ActionLambda;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import app.util.EventMaps;
import androidx.media3.common.util.ListenerSet.IterationFinishedEvent;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.C;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.analytics.AnalyticsListener.Events;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.Format;
import androidx.media3.common.FlagSet;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.source.MediaSourceEventListener.EventDispatcher;
import androidx.media3.exoplayer.source.MediaLoadData;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class ForegroundCallHandler
        implements MethodChannel.MethodCallHandler, MediaCodecUtil.ScoreProvider, IterationFinishedEvent, Consumer, ListenerSet.Event {
    public final int mode;
    public final Object first;
    public final Object second;

    public ForegroundCallHandler(int mode, Object first, Object second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    /**
     * Used for invoke in mode 2: first holds the event time and second the decoder name.
     */
    public ForegroundCallHandler(EventTime eventTime, String str, long j3, long j4) {
        this.mode = 2;
        this.first = eventTime;
        this.second = str;
    }

    /**
     * Mode 4, for getScore: first holds the format to match and second the Context used by the
     * profile check.
     */
    public ForegroundCallHandler(Context context, Format sessionKey) {
        this.mode = 4;
        this.second = context;
        this.first = sessionKey;
    }

    /**
     * As a media source Consumer, first must be an EventDispatcher and second the MediaLoadData;
     * each listener gets the dispatcher's window index and period id.
     */
    @Override
    public void accept(Object target) {
        ((MediaSourceEventListener) target).onDownstreamFormatChanged(((EventDispatcher) first).windowIndex,
                ((EventDispatcher) first).mediaPeriodId, (MediaLoadData) second);
    }

    @Override
    public void invoke(Object listener) {
        // Mode 2 reports a decoder initialization with both times as C.TIME_UNSET. Every other
        // mode calls onDownstreamFormatChanged, so first must then be an EventTime and second a
        // MediaLoadData.
        switch (mode) {
            case 2:
                ((AnalyticsListener) listener).onVideoDecoderInitialized((EventTime) first, (String) second, C.TIME_UNSET, C.TIME_UNSET);
                return;
            default:
                ((AnalyticsListener) listener).onDownstreamFormatChanged((EventTime) first, (MediaLoadData) second);
                return;
        }
    }

    /**
     * Returns 1 only when the codec's MIME type equals the format's sample type or its alternative
     * type and it supports both the profile/level and the compressed audio bit depth; otherwise 0.
     */
    @Override
    public int getScore(Object obj) {
        Format sessionKey = (Format) first;
        MediaCodecInfo candidate = (MediaCodecInfo) obj;
        if (!candidate.mimeType.equals(sessionKey.sampleMimeType)
                && !candidate.mimeType.equals(MediaCodecUtil.getAlternativeCodecMimeType(sessionKey))) {
            // A codec whose MIME type matches neither scores 0 without the capability checks
            // running.
            return 0;
        }
        Context context = (Context) second;
        if (candidate.isCodecProfileAndLevelSupported(context, sessionKey, false)
                && candidate.isCompressedAudioBitDepthSupported(sessionKey)) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result completer) {
        // In this role first must be the OwnerRegistration and second a Context; a call with no
        // method name is answered notImplemented.
        OwnerRegistration channel = (OwnerRegistration) this.first;
        Context context = (Context) this.second;
        String str = call.method;
        if (str == null) {
            completer.notImplemented();
            return;
        }
        switch (str) {
            // Missing strings become empty and missing or unparseable numbers read as 0. The work
            // is posted to the main thread and the completer goes into a mode-3 ResultCallback, so
            // no reply is sent here.
            case "acquire":
                Handler handler = DownloadForegroundHub.mainHandler;
                Context appCtx = context.getApplicationContext();
                long ownerToken = ForegroundState.readLong(call, "ownerToken");
                String taskId = (String) call.argument("taskId");
                String str2 = taskId == null ? "" : taskId;
                String kind = (String) call.argument("kind");
                String str3 = kind == null ? "" : kind;
                String title = (String) call.argument("title");
                String str4 = title == null ? "" : title;
                String requestToken = (String) call.argument("requestToken");
                String str5 = requestToken == null ? "" : requestToken;
                long generation = ForegroundState.readLong(call, "generation");
                ResultCallback adapter = new ResultCallback(3, completer);
                DownloadForegroundHub.runOnMainThread(new PlaybackState2(ownerToken, str2, str5,
                        adapter, generation, str3, str4, appCtx));
                return;
            case "queueLease":
                Handler handler2 = DownloadForegroundHub.mainHandler;
                long ownerToken2 = ForegroundState.readLong(call, "ownerToken");
                long generation2 = ForegroundState.readLong(call, "generation");
                boolean held = Objects.equals(call.argument("held"), Boolean.TRUE);
                String ownerMismatchReason = DownloadForegroundHub.ownerMismatchReason(ownerToken2);
                // A mismatched owner token is rejected at once, with the current gate generation
                // and the mismatch reason.
                if (ownerMismatchReason != null) {
                    GateSnapshot current = ForegroundTimeoutTracker.currentState();
                    completer.success(DownloadForegroundHub.buildAcceptedInfo(
                            current.generation, ownerMismatchReason, false));
                    return;
                }
                Boolean runIfCurrent = (Boolean) DownloadForegroundHub.ownerState.runIfCurrent(ownerToken2,
                        new LeaseClaim(generation2, held));
                // A null from runIfCurrent is answered as stale_owner.
                if (runIfCurrent == null) {
                    GateSnapshot current2 = ForegroundTimeoutTracker.currentState();
                    completer.success(DownloadForegroundHub.buildAcceptedInfo(current2.generation,
                            "stale_owner", false));
                    return;
                } else {
                    boolean booleanValue = runIfCurrent.booleanValue();
                    // An accepted claim that gives up the lease (held false) also posts
                    // ServiceFactory(3) to the main thread.
                    if (booleanValue && !held) {
                        DownloadForegroundHub.runOnMainThread(new ServiceFactory(3));
                    }
                    GateSnapshot current3 = ForegroundTimeoutTracker.currentState();
                    long j3 = current3.generation;
                    // The reason is accepted when the claim succeeded. Otherwise it is
                    // stale_generation if the caller's generation differs from the current one,
                    // else the gate's reason, or blocked when that is blank. Example: caller 5 and
                    // current 6 gives stale_generation; both 5 with a blank reason gives blocked.
                    completer.success(DownloadForegroundHub.buildAcceptedInfo(j3,
                            booleanValue ? "accepted" : generation2 != j3
                                    ? "stale_generation"
                                    : StringsKt.isBlank(current3.reason) ? "blocked" : current3.reason,
                            booleanValue));
                    return;
                }
            case "progress":
                Handler handler3 = DownloadForegroundHub.mainHandler;
                Context appCtx2 = context.getApplicationContext();
                long ownerToken3 = ForegroundState.readLong(call, "ownerToken");
                String taskId2 = (String) call.argument("taskId");
                String str6 = taskId2 == null ? "" : taskId2;
                String statusLabel = (String) call.argument("statusLabel");
                String str7 = statusLabel == null ? "" : statusLabel;
                double readLong = ForegroundState.readDouble(call, "progress");
                long readLong2 = ForegroundState.readLong(call, "downloadedBytes");
                long readLong3 = ForegroundState.readLong(call, "generation");
                // The task is looked up by taskId; its stored request token, not one from the
                // call, is what the gate must still list.
                DownloadForegroundTask downloadForegroundTask = DownloadForegroundHub.taskRegistry.get(str6);
                String requestToken2 = downloadForegroundTask != null
                        ? downloadForegroundTask.requestToken : null;
                String ownerMismatchReason2 = DownloadForegroundHub.ownerMismatchReason(ownerToken3);
                // The fast path needs a matching owner and a known task with the caller's
                // generation and a request token.
                if (ownerMismatchReason2 == null && downloadForegroundTask != null
                        && downloadForegroundTask.generation == readLong3 && requestToken2 != null) {
                    ForegroundSession timeoutGate = ForegroundTimeoutTracker.timeoutGate;
                    boolean z3;
                    // Generation, state and pending tasks are read together under the gate's lock.
                    // The gate must be FOREGROUND at the caller's generation and still hold this
                    // task's request token.
                    synchronized (timeoutGate) {
                        z3 = readLong3 == timeoutGate.generation
                                && timeoutGate.state == ForegroundState2.FOREGROUND
                                && timeoutGate.pendingTasks.contains(requestToken2);
                    }
                    if (z3) {
                        // The update runs later on the main thread; the reply says accepted
                        // without waiting for it.
                        DownloadForegroundHub.runOnMainThread(
                                new StopTaskAction(ownerToken3, str6, readLong3, str7, readLong,
                                        readLong2));
                        completer.success(DownloadForegroundHub.buildAcceptedInfo(readLong3,
                                "accepted", true));
                        return;
                    }
                }
                if (ownerMismatchReason2 == null) {
                    // An owner mismatch keeps its own reason. Otherwise stale_task means the task
                    // exists at this generation but the gate check failed or it had no request
                    // token. Anything else, including an unknown taskId, is stale_generation.
                    ownerMismatchReason2 = (downloadForegroundTask != null
                            && downloadForegroundTask.generation == readLong3) ? "stale_task"
                            : "stale_generation";
                }
                // Rejections report the gate's current generation, not the caller's.
                completer.success(DownloadForegroundHub.buildAcceptedInfo(
                        ForegroundTimeoutTracker.currentState().generation, ownerMismatchReason2,
                        false));
                return;
            case "release":
                Handler handler4 = DownloadForegroundHub.mainHandler;
                Context appCtx3 = context.getApplicationContext();
                long ownerToken4 = ForegroundState.readLong(call, "ownerToken");
                String taskId3 = (String) call.argument("taskId");
                String str8 = taskId3 == null ? "" : taskId3;
                String requestToken3 = (String) call.argument("requestToken");
                String str9 = requestToken3 == null ? "" : requestToken3;
                long readLong4 = ForegroundState.readLong(call, "generation");
                String ownerMismatchReason3 = DownloadForegroundHub.ownerMismatchReason(ownerToken4);
                // Needs a matching owner and non-blank taskId and requestToken. The release runs
                // later on the main thread, and the reply echoes the caller's generation.
                if (ownerMismatchReason3 == null
                        && !StringsKt.isBlank(str8) && !StringsKt.isBlank(str9)) {
                    DownloadForegroundHub.runOnMainThread(new CacheLease(ownerToken4, str9, readLong4,
                            str8, appCtx3));
                    completer.success(DownloadForegroundHub.buildAcceptedInfo(readLong4,
                            "accepted", true));
                    return;
                }
                completer.success(DownloadForegroundHub.buildAcceptedInfo(readLong4,
                        ownerMismatchReason3 != null ? ownerMismatchReason3 : "bad_args", false));
                return;
            default:
                switch (str) {
                    case "openNextGeneration":
                        Handler handler5 = DownloadForegroundHub.mainHandler;
                        long ownerToken5 = ForegroundState.readLong(call, "ownerToken");
                        String actionId = (String) call.argument("actionId");
                        String str10 = actionId == null ? "" : actionId;
                        String action = (String) call.argument("action");
                        String str11 = action == null ? "" : action;
                        // The completer goes into a mode-2 ResultCallback inside the posted
                        // request, so no reply is sent here.
                        DownloadForegroundHub.runOnMainThread(new AcquireRequest(ownerToken5,
                                str10, str11, new ResultCallback(2, completer)));
                        return;
                    case "ackTimeout":
                        Handler handler6 = DownloadForegroundHub.mainHandler;
                        long ownerToken6 = ForegroundState.readLong(call, "ownerToken");
                        long eventId = ForegroundState.readLong(call, "eventId");
                        long generation6 = ForegroundState.readLong(call, "generation");
                        ResultCallback adapter2 = new ResultCallback(4, completer);
                        String ownerMismatchReason4 = DownloadForegroundHub.ownerMismatchReason(
                                ownerToken6);
                        // On an owner mismatch the reply goes through the same adapter at once,
                        // with the current gate generation.
                        if (ownerMismatchReason4 != null) {
                            adapter2.invoke(DownloadForegroundHub.buildAcceptedInfo(
                                    ForegroundTimeoutTracker.currentState().generation,
                                    ownerMismatchReason4, false));
                            return;
                        }
                        // Otherwise the acknowledgement, with its eventId and generation, runs on
                        // the tracker's executor, and the adapter is wrapped in an ActionLambda.
                        ForegroundTimeoutTracker.executor.execute(
                                new DeferredActionTask(new GenerationAction(ownerToken6, 0), eventId, generation6,
                                        new ActionLambda(6, adapter2)));
                        return;
                    case "diagnosticOwnerProbe":
                        // Recognised, but answered the same as an unknown method.
                        completer.notImplemented();
                        return;
                    case "attachAndSync":
                        Handler handler7 = DownloadForegroundHub.mainHandler;
                        long instanceId = channel.id;
                        int readInt = (int) ForegroundState.readLong(call, "protocolVersion");
                        String role = (String) call.argument("role");
                        String str12 = role == null ? "" : role;
                        ByteRange byteRange = DownloadForegroundHub.ownerState;
                        // Only protocol version 2 with role main can be given the owner token.
                        boolean z4 = readInt == 2 && str12.equals("main");
                        // Stays 0 for any other attach, which makes accepted false in the reply.
                        long allocateOwnerToken = 0;
                        // A main instance keeps its current owner token or gets a new one;
                        // anything else gives up the token it held.
                        synchronized (byteRange) {
                            // start is the last token issued, total the owning instance id, and
                            // end its current token. Example: start 4, total 7, end 4. Instance 7
                            // attaching again keeps token 4; instance 9 gets token 5 and becomes
                            // the owner. An instance id of 0 or below never gets a token.
                            if (z4 && instanceId > 0) {
                                long j4 = byteRange.total;
                                long j5 = byteRange.end;
                                if (j4 != instanceId || j5 <= 0) {
                                    allocateOwnerToken = byteRange.start + 1;
                                    byteRange.start = allocateOwnerToken;
                                    byteRange.total = instanceId;
                                    byteRange.end = allocateOwnerToken;
                                } else {
                                    allocateOwnerToken = j5;
                                }
                            } else {
                                // A non-main or other-protocol attach clears ownership only if
                                // this same instance held it.
                                if (byteRange.total == instanceId) {
                                    byteRange.total = 0;
                                    byteRange.end = 0;
                                }
                            }
                        }
                        GateSnapshot currentState = ForegroundTimeoutTracker.currentState();
                        ForegroundState2 foregroundState2 = currentState.phase;
                        String lowerCase = foregroundState2.name().toLowerCase(Locale.ROOT);
                        // Gate status: the phase in lower case, the generation, blocked true for
                        // CLOSING or BLOCKED, the reason, and the pending event only while
                        // BLOCKED.
                        Map map1 = MapsKt.mapOf(new Pair("phase", lowerCase), new Pair("generation",
                                Long.valueOf(currentState.generation)), new Pair("blocked",
                                Boolean.valueOf(foregroundState2 == ForegroundState2.CLOSING
                                        || foregroundState2 == ForegroundState2.BLOCKED)),
                                new Pair("reason", currentState.reason),
                                new Pair("pendingEvent", foregroundState2 == ForegroundState2.BLOCKED
                                        && currentState.pendingEvent != null
                                        ? EventMaps.toMap(currentState.pendingEvent) : null));
                        Map map2 = MapsKt.mapOf(new Pair("protocolVersion", 2), new Pair("ownerToken",
                                        Long.valueOf(allocateOwnerToken)),
                                new Pair("accepted", Boolean.valueOf(allocateOwnerToken != 0)));
                        // Copying into a LinkedHashMap gives a mutable map with the status keys
                        // first; map2's keys do not overlap map1's.
                        AbstractMap merged = new LinkedHashMap<>(map1);
                        merged.putAll(map2);
                        completer.success(merged);
                        return;
                    default:
                        completer.notImplemented();
                        return;
                }
        }
    }

    /**
     * As an IterationFinishedEvent, first must be the DefaultAnalyticsCollector and second the
     * Player; each listener gets the flags paired with the collector's event times.
     */
    @Override
    public void invoke(Object listener, FlagSet payload) {
        ((AnalyticsListener) listener).onEvents((Player) second,
                new Events(payload, ((DefaultAnalyticsCollector) first).eventTimes));
    }
}
