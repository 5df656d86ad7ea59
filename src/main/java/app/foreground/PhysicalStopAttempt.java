/*
 * Immutable record of one stop attempt for a physical identity: attempt id, identity, reason text
 * and StopOrder, with equality, hashing and printing over all four.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;

public final class PhysicalStopAttempt {
    public final long attemptId;
    public final PhysicalIdentity identity;
    public final String reason;
    public final StopOrder order;

    /**
     * Takes order before reason, unlike the field and toString order.
     */
    public PhysicalStopAttempt(long attemptId, PhysicalIdentity identity, StopOrder order, String reason) {
        this.attemptId = attemptId;
        this.identity = identity;
        this.reason = reason;
        this.order = order;
    }

    @Override public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PhysicalStopAttempt)) return false;
        PhysicalStopAttempt otherAttempt = (PhysicalStopAttempt) other;
        if (attemptId != otherAttempt.attemptId) return false;
        if (!Intrinsics.areEqual(identity, otherAttempt.identity)) return false;
        if (!Intrinsics.areEqual(reason, otherAttempt.reason)) return false;
        // order is compared by reference with !=, not through equals.
        if (order != otherAttempt.order) return false;
        return true;
    }

    @Override public final int hashCode() {
        // Folds attemptId, identity, reason and order in that order with multiplier 31; identity,
        // reason and order are dereferenced, so any of them being null throws here.
        return order.hashCode() +
            ((identity.hashCode() + (Long.hashCode(attemptId) * 31)) * 31 + reason.hashCode()) * 31;
    }

    @Override public final String toString() {
        return new StringBuilder().append("XhtDownloadForegroundPhysicalStopAttempt(attemptId=").append(attemptId)
            .append(", identity=").append(identity)
            .append(", reason=").append(reason)
            .append(", order=").append(order).append(')').toString();
    }
}
