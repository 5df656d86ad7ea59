/*
 * Immutable snapshot of a foreground gate: its phase, generation, reason, two optional service
 * tokens, pending and active task counts, a queue-lease flag and an optional pending TimeoutEvent.
 * Equality and hashing cover all nine fields, so two snapshots are equal only when every field
 * matches. Comparing a new snapshot with an old one therefore shows whether any field changed.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;

public final class GateSnapshot {
    public final ForegroundState2 phase;
    public final long generation;
    public final String reason;
    public final Long serviceStartToken;
    public final Long serviceInstanceToken;
    public final int pendingTaskCount;
    public final int activeTaskCount;
    public final boolean queueLeaseActive;
    public final TimeoutEvent pendingEvent;

    /**
     * phase and reason are checked on entry and throw if null; both tokens and pendingEvent may be
     * null.
     */
    public GateSnapshot(ForegroundState2 phase, long generation, String reason, Long serviceStartToken, Long serviceInstanceToken, int pendingTaskCount, int activeTaskCount, boolean queueLeaseActive, TimeoutEvent pendingEvent) {
        Intrinsics.checkNotNullParameter(phase, "phase");
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.phase = phase;
        this.generation = generation;
        this.reason = reason;
        this.serviceStartToken = serviceStartToken;
        this.serviceInstanceToken = serviceInstanceToken;
        this.pendingTaskCount = pendingTaskCount;
        this.activeTaskCount = activeTaskCount;
        this.queueLeaseActive = queueLeaseActive;
        this.pendingEvent = pendingEvent;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GateSnapshot)) {
            return false;
        }
        GateSnapshot gateSnapshot = (GateSnapshot) obj;
        // phase is compared by reference and primitives with !=, while reason, the tokens and
        // pendingEvent go through Intrinsics.areEqual, where two nulls count as equal.
        if (this.phase != gateSnapshot.phase || this.generation != gateSnapshot.generation || !Intrinsics.areEqual(this.reason, gateSnapshot.reason) || !Intrinsics.areEqual(this.serviceStartToken, gateSnapshot.serviceStartToken) || !Intrinsics.areEqual(this.serviceInstanceToken, gateSnapshot.serviceInstanceToken) || this.pendingTaskCount != gateSnapshot.pendingTaskCount || this.activeTaskCount != gateSnapshot.activeTaskCount || this.queueLeaseActive != gateSnapshot.queueLeaseActive || !Intrinsics.areEqual(this.pendingEvent, gateSnapshot.pendingEvent)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds fields with multiplier 31 in the order phase, generation, reason; e.g. phase hash
        // 1, generation 0 and reason hash 0 give ((1*31 + 0)*31 + 0)*31 = 29791 before the start
        // token is added.
        int result = (((Long.hashCode(this.generation) + this.phase.hashCode() * 31) * 31) + this.reason.hashCode()) * 31;
        Long startToken = this.serviceStartToken;
        // A null token adds 0, the same as a token whose hash is 0.
        int withStartToken = (result + (startToken == null ? 0 : startToken.hashCode())) * 31;
        Long instanceToken = this.serviceInstanceToken;
        // Continues with instanceToken, then pendingTaskCount, activeTaskCount and
        // queueLeaseActive, multiplying the running value by 31 before each is added.
        int withCounts = (((Integer.hashCode(this.activeTaskCount) + (Integer.hashCode(this.pendingTaskCount) + (withStartToken + (instanceToken != null ? instanceToken.hashCode() : 0)) * 31) * 31) * 31) + Boolean.hashCode(this.queueLeaseActive)) * 31;
        TimeoutEvent timeoutEvent = this.pendingEvent;
        return withCounts + (timeoutEvent != null ? timeoutEvent.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Prints every field in declaration order; null tokens or a null event appear as "null".
        return "XhtDownloadForegroundGateSnapshot(phase=" + this.phase + ", generation=" + this.generation + ", reason=" + this.reason + ", serviceStartToken=" + this.serviceStartToken + ", serviceInstanceToken=" + this.serviceInstanceToken + ", pendingTaskCount=" + this.pendingTaskCount + ", activeTaskCount=" + this.activeTaskCount + ", queueLeaseActive=" + this.queueLeaseActive + ", pendingEvent=" + this.pendingEvent + ")";
    }
}
