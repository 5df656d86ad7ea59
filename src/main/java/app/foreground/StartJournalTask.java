/*
 * Background step that moves a foreground start from PREPARING_START to STARTING after recording
 * it in the journal. It first checks a gate snapshot for the matching generation and service start
 * token. It then writes an ACTIVE_DIRTY entry to the journal's SharedPreferences and rechecks
 * under the gate's lock before switching state. Every outcome reaches the listener as a
 * StartResultRunnable posted to mainHandler: prepared on success, journal_write_failed if the
 * write fails, stale_prepare otherwise. A stale outcome found after the write also journals how
 * the gate ended.
 */
package app.foreground;

import android.content.SharedPreferences;

import app.journal.AnimatedValue;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.EmptyList;
import kotlin.text.StringsKt;

public final class StartJournalTask implements Runnable {
    public final long generation;
    public final long serviceStartToken;
    public final ServiceStarter listener;

    public StartJournalTask(long generation, long serviceStartToken, ServiceStarter listener) {
        this.generation = generation;
        this.serviceStartToken = serviceStartToken;
        this.listener = listener;
    }

    @Override
    public final void run() {
        long generation = this.generation;
        long serviceStartToken = this.serviceStartToken;
        ServiceStarter listener = this.listener;
        ForegroundSession gate = ForegroundTimeoutTracker.timeoutGate;
        if (gate == null) {
            Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
            throw null;
        }
        GateSnapshot gateSnapshot = gate.snapshot();
        ForegroundState2 phase = gateSnapshot.phase;
        ForegroundState2 preparing = ForegroundState2.PREPARING_START;
        // Both generation and token must match the snapshot; a different generation or token means
        // this task is stale, and the end of run reports stale_prepare without writing anything.
        if (phase == preparing && gateSnapshot.generation == generation) {
            Long pendingToken = gateSnapshot.serviceStartToken;
            if (pendingToken != null && pendingToken.longValue() == serviceStartToken) {
                AnimatedValue journal = ForegroundTimeoutTracker.journal;
                if (journal == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("journal");
                    throw null;
                }
                long highestGeneration = ForegroundTimeoutTracker.highestGeneration;
                // clear() comes first so keys from an earlier entry do not linger; commit() writes
                // synchronously and returns false on failure. last_event_id clamps a negative
                // highestGeneration to 0, e.g. -1 gives 0.
                if (!((SharedPreferences) journal.store).edit().clear().putInt("version", 1).putString("state", "ACTIVE_DIRTY")
                        .putLong("generation", generation).putLong("service_start_token", serviceStartToken)
                        .putLong("last_event_id", highestGeneration < 0L ? 0L : highestGeneration).commit()) {
                    ForegroundSession gate1 = ForegroundTimeoutTracker.timeoutGate;
                    if (gate1 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                        throw null;
                    }
                    // On a failed write the gate's drainTasks is called for this generation and
                    // token before the failure is posted.
                    gate1.drainTasks(generation, serviceStartToken);
                    ForegroundTimeoutTracker instance = ForegroundTimeoutTracker.instance;
                    ForegroundTimeoutTracker.mainHandler.post(new StartResultRunnable(listener, false, "journal_write_failed"));
                    return;
                }
                ForegroundSession gate2 = ForegroundTimeoutTracker.timeoutGate;
                if (gate2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                    throw null;
                }
                l1: {
                    l2: {
                        // The first snapshot was taken before the journal write and outside the
                        // lock, so the state is checked again here; only a still-matching
                        // PREPARING_START moves to STARTING. break l2 leads to the success post,
                        // break l1 to the stale path.
                        synchronized (gate2) {
                            if (gate2.state == preparing && gate2.generation == generation) {
                                Long startToken = gate2.startToken;
                                if (startToken != null && startToken.longValue() == serviceStartToken) {
                                    gate2.state = ForegroundState2.STARTING;
                                    break l2;
                                }
                            }
                            break l1;
                        }
                    }
                    ForegroundTimeoutTracker instance = ForegroundTimeoutTracker.instance;
                    ForegroundTimeoutTracker.mainHandler.post(new StartResultRunnable(listener, true, "prepared"));
                    return;
                }
                ForegroundTimeoutTracker instance = ForegroundTimeoutTracker.instance;
                ForegroundSession gate3 = ForegroundTimeoutTracker.timeoutGate;
                if (gate3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                    throw null;
                }
                // Stale after the write: the journal already says ACTIVE_DIRTY, so a fresh
                // snapshot decides what close record follows it.
                GateSnapshot snapshot = gate3.snapshot();
                TimeoutEvent pending = snapshot.pendingEvent;
                // A pending event is written as it is. Otherwise BLOCKED or CLOSING gets a built
                // close event, STOPPED_OPEN gets a stopped-open record, and any other phase writes
                // nothing.
                if (pending != null) {
                    AnimatedValue journal1 = ForegroundTimeoutTracker.journal;
                    if (journal1 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("journal");
                        throw null;
                    }
                    journal1.writeCloseEvent(pending, true);
                } else {
                    ForegroundState2 state = snapshot.phase;
                    if (state != ForegroundState2.BLOCKED && state != ForegroundState2.CLOSING) {
                        if (state == ForegroundState2.STOPPED_OPEN) {
                            AnimatedValue journal1 = ForegroundTimeoutTracker.journal;
                            if (journal1 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("journal");
                                throw null;
                            }
                            journal1.writeStoppedOpen(snapshot.generation, ForegroundTimeoutTracker.highestGeneration);
                        }
                    } else {
                        long next = ForegroundTimeoutTracker.highestGeneration + 1L;
                        // The event id is one past highestGeneration but at least 1: -1 or 0 gives
                        // 1, 4 gives 5.
                        long eventId = next < 1L ? 1L : next;
                        long eventGeneration = snapshot.generation;
                        String reason = snapshot.reason;
                        // A blank gate reason falls back to stale_prepare.
                        String s = StringsKt.isBlank(reason) ? "stale_prepare" : reason;
                        TimeoutEvent event = new TimeoutEvent(eventId, eventGeneration, s, EmptyList.INSTANCE, true);
                        AnimatedValue journal1 = ForegroundTimeoutTracker.journal;
                        if (journal1 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("journal");
                            throw null;
                        }
                        journal1.writeCloseEvent(event, true);
                    }
                }
                ForegroundTimeoutTracker.mainHandler.post(new StartResultRunnable(listener, false, "stale_prepare"));
                return;
            }
        }
        // Reached when the snapshot's phase, generation or token did not match.
        ForegroundTimeoutTracker instance = ForegroundTimeoutTracker.instance;
        ForegroundTimeoutTracker.mainHandler.post(new StartResultRunnable(listener, false, "stale_prepare"));
    }
}
