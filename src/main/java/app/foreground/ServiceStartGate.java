/*
 * Decides whether a task, named by token, may use the foreground service in a given generation,
 * and returns a ForegroundAcquireDecision. The physical guard snapshot is checked first against an
 * unlocked gate snapshot. Then, under the session's lock, the token, the generation and the
 * current state pick the admission. A request admitted in the first state moves the gate to
 * PREPARING_START with a new sequence-based start token. Requests admitted while starting or while
 * already running are queued in activeTasks or pendingTasks respectively.
 */
package app.foreground;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ServiceStartGate implements Function1 {
    public final long generation;
    public final String token;

    public ServiceStartGate(long generation, String token) {
        this.generation = generation;
        this.token = token;
    }

    @Override
    public final Object invoke(Object value) {
        DownloadForegroundGuardSnapshot physical = (DownloadForegroundGuardSnapshot) value;
        Intrinsics.checkNotNullParameter(physical, "physical");
        ForegroundSession foregroundSession = ForegroundTimeoutTracker.timeoutGate;
        if (foregroundSession == null) {
            Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
            throw null;
        }
        GateSnapshot gateSnapshotSnapshot = foregroundSession.snapshot();
        ForegroundState2 foregroundState2 = gateSnapshotSnapshot.phase;
        Intrinsics.checkNotNullParameter(foregroundState2, "gatePhase");
        String string = null;
        // A pending destroy rejects regardless of gate phase, and a blank destroy reason falls
        // back to a fixed one.
        if (physical.destroyPending) {
            string = physical.destroyReason;
            if (StringsKt.isBlank(string)) {
                string = "physical_destroy_pending";
            }
        } else if (foregroundState2 == ForegroundState2.STOPPED_OPEN && !physical.canOpenNextGeneration) {
            string = "physical_destroy_pending";
        }
        if (string != null) {
            // This rejection reports the unlocked snapshot's generation and service start token;
            // later rejections report the live generation and startToken.
            return new ForegroundAcquireDecision(StartAdmission.REJECT, gateSnapshotSnapshot.generation, string, gateSnapshotSnapshot.serviceStartToken);
        }
        ForegroundSession foregroundSession2 = ForegroundTimeoutTracker.timeoutGate;
        if (foregroundSession2 != null) {
            synchronized (foregroundSession2) {
                // The token is checked before the generation, so a blank token with a stale
                // generation reports bad_args.
                if (StringsKt.isBlank(this.token)) {
                    return new ForegroundAcquireDecision(StartAdmission.REJECT, foregroundSession2.generation, "bad_args", foregroundSession2.startToken);
                }
                long currentGeneration = foregroundSession2.generation;
                // For example, a request for generation 4 while the gate is at 5 is rejected, and
                // the decision carries 5.
                if (this.generation != currentGeneration) {
                    return new ForegroundAcquireDecision(StartAdmission.REJECT, currentGeneration, "stale_generation", foregroundSession2.startToken);
                }
                ForegroundAcquireDecision foregroundAcquireDecision;
                // Cases follow the declaration order of ForegroundState2.
                switch (foregroundSession2.state.ordinal()) {
                    // The token joins activeTasks, and the sequence is incremented (11 becomes 12)
                    // and used as the new start token.
                    case 0: {
                        foregroundSession2.activeTasks.add(this.token);
                        long nextSequence = foregroundSession2.sequence + 1;
                        foregroundSession2.sequence = nextSequence;
                        foregroundSession2.startToken = Long.valueOf(nextSequence);
                        foregroundSession2.state = ForegroundState2.PREPARING_START;
                        foregroundAcquireDecision = new ForegroundAcquireDecision(StartAdmission.PREPARE_SERVICE, foregroundSession2.generation, "prepare_service", Long.valueOf(nextSequence));
                        break;
                    }
                    case 1:
                    // The token waits in activeTasks; PhysicalStartCheck moves these to
                    // pendingTasks when it accepts the start.
                    case 2: {
                        foregroundSession2.activeTasks.add(this.token);
                        foregroundAcquireDecision = new ForegroundAcquireDecision(StartAdmission.WAIT_FOR_SERVICE, foregroundSession2.generation, "service_starting", foregroundSession2.startToken);
                        break;
                    }
                    case 3: {
                        // Here the token goes straight to pendingTasks and is accepted at once.
                        foregroundSession2.pendingTasks.add(this.token);
                        foregroundAcquireDecision = new ForegroundAcquireDecision(StartAdmission.ACCEPT_NOW, foregroundSession2.generation, "accepted", foregroundSession2.startToken);
                        break;
                    }
                    case 4:
                        // Rejected without recording the token.
                        foregroundAcquireDecision = new ForegroundAcquireDecision(StartAdmission.REJECT, foregroundSession2.generation, "service_stopping", foregroundSession2.startToken);
                        break;
                    case 5:
                    case 6: {
                        // A blank close reason is reported as "blocked".
                        String closeReason = foregroundSession2.closeReason;
                        String rejectReason = StringsKt.isBlank(closeReason) ? "blocked" : closeReason;
                        foregroundAcquireDecision = new ForegroundAcquireDecision(StartAdmission.REJECT, foregroundSession2.generation, rejectReason, foregroundSession2.startToken);
                        break;
                    }
                    default:
                        throw new NoWhenBranchMatchedException();
                }
                return foregroundAcquireDecision;
            }
        }
        // Reached only if timeoutGate is unset at the second read.
        Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
        throw null;
    }
}
