/*
 * Decides whether a service start seen from the physical side can be accepted, given a
 * DownloadForegroundGuardSnapshot. It first requires the snapshot's identity to match ownerToken,
 * no pending destroy, a CREATED instance and a start obligation at FOREGROUND_CALL_RETURNED. Then,
 * holding the timeout gate's lock, it compares the gate's state, generation and tokens. A STARTING
 * gate with a matching generation and start ticket is promoted to FOREGROUND, with its active
 * tasks moved to pending and returned.
 */
package app.foreground;

import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PhysicalStartCheck implements Function1 {
    public final long ownerToken;
    public final long generation;
    public final long ticket;

    public PhysicalStartCheck(long ownerToken, long generation, long ticket) {
        this.ownerToken = ownerToken;
        this.generation = generation;
        this.ticket = ticket;
    }

    @Override
    public final Object invoke(Object value) {
        DownloadForegroundGuardSnapshot physical = (DownloadForegroundGuardSnapshot) value;
        Intrinsics.checkNotNullParameter(physical, "physical");
        // The default is kept when the identity is missing or belongs to another instance, or when
        // the instance is not CREATED; only the fully resolved case clears it to null.
        String reason = "stale_physical";
        PhysicalIdentity identity = physical.identity;
        if (identity != null && identity.instanceToken == this.ownerToken) {
            if (physical.destroyPending) {
                reason = physical.destroyReason;
                // A blank destroy reason is replaced by a fixed one.
                if (StringsKt.isBlank(reason)) {
                    reason = "physical_destroy_pending";
                }
            } else if (physical.instanceState == InstanceState.CREATED) {
                if (physical.startObligationState != ForegroundPhase.FOREGROUND_CALL_RETURNED) {
                    reason = "physical_start_unresolved";
                } else {
                    reason = null;
                }
            }
        }
        if (reason != null) {
            return new ForegroundStartResolution(reason, EmptyList.INSTANCE, false);
        }
        ForegroundSession foregroundSession = ForegroundTimeoutTracker.timeoutGate;
        if (foregroundSession == null) {
            Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
            throw null;
        }
        synchronized (foregroundSession) {
            ForegroundState2 foregroundState2 = foregroundSession.state;
            ForegroundState2 foregroundState22 = ForegroundState2.FOREGROUND;
            // A repeat call after acceptance matches here: state, generation, start ticket, and
            // stopToken equal to this ownerToken return success with no tasks.
            if (foregroundState2 == foregroundState22 && foregroundSession.generation == this.generation) {
                Long startToken = foregroundSession.startToken;
                if (startToken != null && startToken.longValue() == this.ticket) {
                    Long stopToken = foregroundSession.stopToken;
                    if (stopToken != null && stopToken.longValue() == this.ownerToken) {
                        return new ForegroundStartResolution("already_foreground", EmptyList.INSTANCE, true);
                    }
                }
            }
            if (foregroundSession.state == ForegroundState2.STARTING && foregroundSession.generation == this.generation) {
                Long startToken = foregroundSession.startToken;
                if (startToken != null && startToken.longValue() == this.ticket) {
                    // The active tasks are copied before clear(), so the returned list keeps them;
                    // the same tasks are appended to pendingTasks.
                    List listM0 = CollectionsKt.toList(foregroundSession.activeTasks);
                    foregroundSession.pendingTasks.addAll(listM0);
                    foregroundSession.activeTasks.clear();
                    // Recording ownerToken in stopToken is what lets a later call take the
                    // already_foreground branch.
                    foregroundSession.stopToken = this.ownerToken;
                    foregroundSession.state = foregroundState22;
                    return new ForegroundStartResolution("accepted", listM0, true);
                }
            }
            ForegroundState2 foregroundState24 = foregroundSession.state;
            // Every other case fails: CLOSING or BLOCKED gives "blocked", and any other state
            // gives "stale_start".
            return new ForegroundStartResolution((foregroundState24 != ForegroundState2.CLOSING && foregroundState24 != ForegroundState2.BLOCKED) ? "stale_start" : "blocked", EmptyList.INSTANCE, false);
        }
    }
}
