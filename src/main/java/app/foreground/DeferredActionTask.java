/*
 * Runs one of two deferred jobs, chosen by kind. In kind 0 it asks a GenerationAction predicate
 * whether a blocked foreground gate's pending timeout event may be closed. It reads the gate
 * through ForegroundTimeoutTracker.timeoutGate and writes the close through its journal. It
 * reports each outcome to an ActionLambda by posting a small runnable to the tracker's main
 * handler, carrying either a fixed code or the predicate's answer. In kind 1 it forwards a reason
 * string and two timestamps as a media3 analytics event.
 */
package app.foreground;

import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import android.os.Handler;

import androidx.media3.exoplayer.video.VideoRendererEventListener;

import app.journal.AnimatedValue;
import app.sequence.ActionLambda;
import kotlin.jvm.internal.Intrinsics;

public final class DeferredActionTask implements Runnable {
    /**
     * Set by the constructor: 0 for the gate check, 1 for the analytics forward; run() treats any
     * non-zero value as the analytics forward.
     */
    public final int kind;
    public final Object owner;
    /**
     * In kind 0, timeMs is compared with the pending event's eventId and delayMs, which holds the
     * ownerToken argument, with its generation; kind 1 passes them to ForegroundCallHandler with
     * delayMs first.
     */
    public final long timeMs;
    public final long delayMs;
    public final Object callback;

    public DeferredActionTask(VideoRendererEventListener.EventDispatcher owner, String reason, long timeMs, long delayMs) {
        this.kind = 1;
        this.owner = owner;
        this.callback = reason;
        this.timeMs = timeMs;
        this.delayMs = delayMs;
    }

    public DeferredActionTask(GenerationAction predicate, long timeMs, long ownerToken, ActionLambda action) {
        this.kind = 0;
        this.owner = predicate;
        this.timeMs = timeMs;
        this.delayMs = ownerToken;
        this.callback = action;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object callbackObject = this.callback;
        Object ownerObject = this.owner;
        switch (kind) {
            case 0:
                GenerationAction predicate = (GenerationAction) ownerObject;
                ActionLambda action = (ActionLambda) callbackObject;
                Handler mainHandler = ForegroundTimeoutTracker.mainHandler;
                // The first predicate call must return exactly Boolean.TRUE; any other result,
                // null included, posts code 0 and stops.
                Object result = predicate.invoke(new ServiceFactory(4));
                Boolean bool = Boolean.TRUE;
                if (!Intrinsics.areEqual(result, bool)) {
                    mainHandler.post(new BooleanCallbackRunnable(action, 0));
                    break;
                } else {
                    ForegroundSession foregroundSession = ForegroundTimeoutTracker.timeoutGate;
                    if (foregroundSession == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                        throw null;
                    }
                    GateSnapshot gateSnapshotSnapshot = foregroundSession.snapshot();
                    // Only a BLOCKED gate goes on; any other phase reports code 1.
                    if (gateSnapshotSnapshot.phase != ForegroundState2.BLOCKED) {
                        mainHandler.post(new BooleanCallbackRunnable(action, 1));
                        break;
                    } else {
                        TimeoutEvent timeoutEvent = gateSnapshotSnapshot.pendingEvent;
                        long timeMs = this.timeMs;
                        long delayMs = this.delayMs;
                        // With no pending event, the predicate's answer to stage-0
                        // TimeoutGateCheck is dispatched as-is with code 0.
                        if (timeoutEvent == null) {
                            boolean accepted = Intrinsics.areEqual(predicate.invoke(new TimeoutGateCheck(0, timeMs, delayMs)), bool);
                            mainHandler.post(new BooleanDispatchRunnable(action, accepted, 0));
                            break;
                        } else {
                            // Both fields must match; for example, an event with id 7 and
                            // generation 3 against task values 7 and 4 reports code 2.
                            if (timeoutEvent.eventId != timeMs || timeoutEvent.generation != delayMs) {
                                mainHandler.post(new BooleanCallbackRunnable(action, 2));
                                break;
                            } else {
                                AnimatedValue journal = ForegroundTimeoutTracker.journal;
                                if (journal == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("journal");
                                    throw null;
                                }
                                // The close is written with false first; the stage-1 check runs
                                // only if that write succeeded, so a failed write gives
                                // confirmed=false with no second write.
                                boolean written = journal.writeCloseEvent(timeoutEvent, false);
                                boolean confirmed = written && Intrinsics.areEqual(predicate.invoke(new TimeoutGateCheck(1, timeMs, delayMs)), bool);
                                // Written but refused by the predicate: the same event is written
                                // again, this time with true.
                                if (written && !confirmed) {
                                    AnimatedValue journal2 = ForegroundTimeoutTracker.journal;
                                    if (journal2 == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("journal");
                                        throw null;
                                    }
                                    journal2.writeCloseEvent(timeoutEvent, true);
                                }
                                mainHandler.post(new BooleanDispatchRunnable(action, confirmed, 1));
                                break;
                            }
                        }
                    }
                }
            default:
                // Kind 1 takes the owner's listener as ExoPlayerImpl.ComponentListener, builds an
                // event time for the reading media period, and sends event 1016 through the
                // player's analytics collector.
                VideoRendererEventListener.EventDispatcher audioOwner = (VideoRendererEventListener.EventDispatcher) ownerObject;
                String reason = (String) callbackObject;
                final ExoPlayerImpl.ComponentListener playerHolder = (ExoPlayerImpl.ComponentListener) audioOwner.listener;
                final String str = Util.DEVICE_DEBUG_INFO;
                final DefaultAnalyticsCollector eventDispatcher = playerHolder.player.analyticsCollector;
                final AnalyticsListener.EventTime eventTimeL = eventDispatcher.generateReadingMediaPeriodEventTime();
                eventDispatcher.sendEvent(eventTimeL, 1016, new ForegroundCallHandler(eventTimeL, reason, this.delayMs, this.timeMs));
                break;
        }
    }
}
