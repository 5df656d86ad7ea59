/*
 * Holds a foreground acquire decision: a StartAdmission action, the generation it applies to, a
 * reason string and an optional service start token. Equality and hashing cover all four fields.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;

public final class ForegroundAcquireDecision {
    public final StartAdmission action;
    public final long generation;
    public final String reason;
    /**
     * Nullable. Two null tokens compare equal, and a null token adds 0 to the hash.
     */
    public final Long serviceStartToken;

    public ForegroundAcquireDecision(
            StartAdmission action, long generation, String reason, Long serviceStartToken) {
        this.action = action;
        this.generation = generation;
        this.reason = reason;
        this.serviceStartToken = serviceStartToken;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ForegroundAcquireDecision)) {
            return false;
        }
        ForegroundAcquireDecision other = (ForegroundAcquireDecision) o;
        if (this.action != other.action) {
            return false;
        }
        if (this.generation != other.generation) {
            return false;
        }
        if (!Intrinsics.areEqual(this.reason, other.reason)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.serviceStartToken, other.serviceStartToken)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int result = this.action.hashCode();

        // Fields fold in declaration order with multiplier 31, so reordering or adding a field
        // changes the hashes.
        result = (Long.hashCode(this.generation) + result * 31) * 31;
        result = (result + this.reason.hashCode()) * 31;

        Long l = this.serviceStartToken;

        return result + (l == null ? 0 : l.hashCode());
    }

    public String toString() {
        return "XhtDownloadForegroundAcquireDecision("
                + "action=" + this.action
                + ", generation=" + this.generation
                + ", reason=" + this.reason
                + ", serviceStartToken=" + this.serviceStartToken
                + ")";
    }
}
