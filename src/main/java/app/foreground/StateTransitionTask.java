/*
 * Handles a timeout event posted to the main handler, chosen by kind. Kind 0 finishes a close:
 * only while the event still matches the gate's pending event is it journaled with true and the
 * gate rearmed with the event's task ids. A rearm result is reposted as kind 2, and a null result
 * is logged as finish_close. A mismatched event is stale and changes nothing. Kind 1 and every
 * other kind hand the event to DownloadForegroundHub.runOnMainThread.
 */
package app.foreground;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

import app.journal.AnimatedValue;
import app.sequence.SequenceSeedAction;

public final class StateTransitionTask implements Runnable {
    public final int kind;
    public final TimeoutEvent event;

    public StateTransitionTask(TimeoutEvent timeoutEvent, int kind) {
        this.kind = kind;
        this.event = timeoutEvent;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        TimeoutEvent event = this.event;
        switch (kind) {
            case 0:
                ForegroundTimeoutTracker foregroundTimeoutTracker = ForegroundTimeoutTracker.instance;
                ForegroundSession foregroundSession = ForegroundTimeoutTracker.timeoutGate;
                if (foregroundSession == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                    throw null;
                }
                TimeoutEvent timeoutEvent = foregroundSession.snapshot().pendingEvent;
                // Both id and generation must match; an event with the same id from an older
                // generation counts as stale.
                if (timeoutEvent != null && timeoutEvent.eventId == event.eventId && timeoutEvent.generation == event.generation) {
                    AnimatedValue journal = ForegroundTimeoutTracker.journal;
                    if (journal == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("journal");
                        throw null;
                    }
                    // Unlike ScheduledGateTask's failed idle stop, which rearms with no tasks,
                    // this rearm passes the event's own task ids.
                    journal.writeCloseEvent(event, true);
                    ForegroundSession foregroundSession2 = ForegroundTimeoutTracker.timeoutGate;
                    if (foregroundSession2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                        throw null;
                    }
                    TimeoutEvent timeoutEventRearm = foregroundSession2.rearm(event.eventId, event.taskIds);
                    if (timeoutEventRearm == null) {
                        ForegroundTimeoutTracker.logEvent(event, "finish_close");
                    } else {
                        ForegroundTimeoutTracker.mainHandler.post(new StateTransitionTask(timeoutEventRearm, 2));
                    }
                } else {
                    // Reading the field runs Defaults' static initializer.
                    int defaultValue = Defaults.logLevel;
                    long eventId = event.eventId;
                    long generation = event.generation;
                    ForegroundSession foregroundSession3 = ForegroundTimeoutTracker.timeoutGate;
                    if (foregroundSession3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                        throw null;
                    }
                    // Locale.ROOT keeps the lowercased phase name the same under any default
                    // locale, for example a Turkish one.
                    String strLowerCase = foregroundSession3.snapshot().phase.name().toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(strLowerCase, "toLowerCase(...)");
                    // Details of the stale event are built but not reported.
                    StringBuilder sb = new StringBuilder("event=");
                    sb.append(eventId);
                    sb.append(" generation=").append(generation).append(" reason=stale_event phase=");
                    sb.append(strLowerCase);
                    String string = sb.toString();
                    Intrinsics.checkNotNullParameter(string, "details");
                }
                break;
            case 1:
                // Kind 1 and the default branch do the same thing.
                DownloadForegroundHub.runOnMainThread(new SequenceSeedAction(5, event));
                break;
            default:
                DownloadForegroundHub.runOnMainThread(new SequenceSeedAction(5, event));
                break;
        }
    }
}
