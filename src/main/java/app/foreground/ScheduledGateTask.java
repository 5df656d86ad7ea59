/*
 * Runs one of three delayed gate jobs on ForegroundTimeoutTracker's shared session and journal,
 * chosen by kind. Kind 0 journals a stopped-open record if the gate is still open and unstarted in
 * the given generation. Kind 1 completes an idle stop by journaling first and then moving the
 * session to STOPPED_OPEN under its lock. If that cannot be done, it closes the gate and rearms it
 * instead. Any other kind records a ConfirmBackgroundCommand.
 */
package app.foreground;

import app.journal.AnimatedValue;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

public final class ScheduledGateTask implements Runnable {
    public final int kind;
    /**
     * Read per kind: the gate generation in kind 0, the service instance and stop token in kind 1,
     * and the command argument otherwise.
     */
    public final long ticket;

    public ScheduledGateTask(long ticket, int kind) {
        this.kind = kind;
        this.ticket = ticket;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                long ticket = this.ticket;
                ForegroundSession foregroundSession = ForegroundTimeoutTracker.timeoutGate;
                if (foregroundSession == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                    throw null;
                }
                GateSnapshot gateSnapshotSnapshot = foregroundSession.snapshot();
                // All three conditions must hold; a gate in another generation or with a service
                // start token set is not journaled, and the write's result is ignored here.
                if (gateSnapshotSnapshot.generation == ticket && gateSnapshotSnapshot.phase == ForegroundState2.STOPPED_OPEN && gateSnapshotSnapshot.serviceStartToken == null) {
                    AnimatedValue journal = ForegroundTimeoutTracker.journal;
                    if (journal == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("journal");
                        throw null;
                    }
                    journal.writeStoppedOpen(ticket, ForegroundTimeoutTracker.highestGeneration);
                }
                return;
            }
            case 1: {
                long ticket = this.ticket;
                ForegroundSession foregroundSession2 = ForegroundTimeoutTracker.timeoutGate;
                if (foregroundSession2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                    throw null;
                }
                GateSnapshot gateSnapshotSnapshot2 = foregroundSession2.snapshot();
                ForegroundState2 foregroundState2 = gateSnapshotSnapshot2.phase;
                ForegroundState2 foregroundState22 = ForegroundState2.STOPPING_IDLE;
                // The snapshot is taken without the lock and only decides whether to try; the
                // locked re-check below guards the actual state change.
                if (foregroundState2 == foregroundState22) {
                    Long instanceToken = gateSnapshotSnapshot2.serviceInstanceToken;
                    if (instanceToken != null && instanceToken.longValue() == ticket) {
                        AnimatedValue journal = ForegroundTimeoutTracker.journal;
                        if (journal == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("journal");
                            throw null;
                        }
                        // The journal is written before the state changes, so the session becomes
                        // STOPPED_OPEN only after the record succeeded.
                        if (journal.writeStoppedOpen(gateSnapshotSnapshot2.generation, ForegroundTimeoutTracker.highestGeneration)) {
                            ForegroundSession foregroundSession3 = ForegroundTimeoutTracker.timeoutGate;
                            if (foregroundSession3 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                                throw null;
                            }
                            synchronized (foregroundSession3) {
                                // The state or stop token may have changed since the snapshot;
                                // both must still match the ticket under the lock, or control
                                // falls through to the close path.
                                if (foregroundSession3.state == foregroundState22) {
                                    Long stopToken = foregroundSession3.stopToken;
                                    if (stopToken != null && stopToken.longValue() == ticket) {
                                        // Opening the gate clears both tokens and the deferred
                                        // flag.
                                        foregroundSession3.startToken = null;
                                        foregroundSession3.stopToken = null;
                                        foregroundSession3.deferred = false;
                                        foregroundSession3.state = ForegroundState2.STOPPED_OPEN;
                                        return;
                                    }
                                }
                            }
                        }
                        // The idle stop could not be completed: close the gate instead.
                        ForegroundSession foregroundSession4 = ForegroundTimeoutTracker.timeoutGate;
                        if (foregroundSession4 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                            throw null;
                        }
                        // Reached when the journal write fails, and also when it succeeded but the
                        // locked re-check no longer matched.
                        TimeoutEvent timeoutEventBeginClose = foregroundSession4.beginClose("idle_stop_journal_failed");
                        // highestGeneration only grows; for example, a current value of 9 and a
                        // new event id of 7 keep 9.
                        ForegroundTimeoutTracker.highestGeneration = Math.max(ForegroundTimeoutTracker.highestGeneration, timeoutEventBeginClose.eventId);
                        AnimatedValue journal2 = ForegroundTimeoutTracker.journal;
                        if (journal2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("journal");
                            throw null;
                        }
                        journal2.writeCloseEvent(timeoutEventBeginClose, true);
                        ForegroundSession foregroundSession5 = ForegroundTimeoutTracker.timeoutGate;
                        if (foregroundSession5 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                            throw null;
                        }
                        // The rearm passes no task ids; a null result is only logged, otherwise
                        // the new event goes to StateTransitionTask kind 1 on the main handler.
                        TimeoutEvent timeoutEventRearm = foregroundSession5.rearm(timeoutEventBeginClose.eventId, EmptyList.INSTANCE);
                        if (timeoutEventRearm == null) {
                            ForegroundTimeoutTracker foregroundTimeoutTracker = ForegroundTimeoutTracker.instance;
                            ForegroundTimeoutTracker.logEvent(timeoutEventBeginClose, "idle_stop_journal_failed");
                        } else {
                            ForegroundTimeoutTracker.mainHandler.post(new StateTransitionTask(timeoutEventRearm, 1));
                        }
                    }
                }
                return;
            }
            default: {
                long ticket = this.ticket;
                ForegroundTimeoutTracker foregroundTimeoutTracker2 = ForegroundTimeoutTracker.instance;
                // Any other kind records a ConfirmBackgroundCommand for the ticket.
                ForegroundTimeoutTracker.recordLifecycle(new ConfirmBackgroundCommand(ticket));
                return;
            }
        }
    }
}
