/*
 * Records how a stop ended: its outcome, whether it was recorded, and suppressed and stale
 * markers. Equality and hashing cover all four.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;

public final class StopExecutionReport {
    public final ForegroundActiveOrRetryStopOutcome outcome;
    public final boolean recorded;
    public final boolean suppressed;
    public final boolean stale;

    /**
     * Takes stale as an int of flags, not a boolean, and suppressed is always false. For example,
     * flags 0 give stale true, while 8 or 9 give stale false, because only the 8 bit is tested.
     */
    public StopExecutionReport(
            ForegroundActiveOrRetryStopOutcome outcome,
            boolean recorded,
            int stale
    ) {
        // Bit 8 of the flags clears the stale marker.
        boolean isStale = (stale & 8) == 0;
        this.outcome = outcome;
        this.recorded = recorded;
        this.suppressed = false;
        this.stale = isStale;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StopExecutionReport)) {
            return false;
        }
        StopExecutionReport other = (StopExecutionReport) o;
        if (!Intrinsics.areEqual(this.outcome, other.outcome)) {
            return false;
        }
        if (this.recorded != other.recorded) {
            return false;
        }
        if (this.suppressed != other.suppressed) {
            return false;
        }
        return this.stale == other.stale;
    }

    public int hashCode() {
        ForegroundActiveOrRetryStopOutcome outcome = this.outcome;
        // A null outcome hashes as 0. Recorded, suppressed and stale are then folded in with
        // multiplier 31.
        int result = (
                ((outcome == null ? 0 : outcome.hashCode()) * 31 + Boolean.hashCode(this.recorded)) * 31
                + Boolean.hashCode(
                this.suppressed
        )) * 31;

        return Boolean.hashCode(this.stale) + result;
    }

    public String toString() {
        return "StopExecutionReport(outcome=" + this.outcome + ", recorded=" + this.recorded + ", suppressed=" + this.suppressed + ", stale=" + this.stale + ")";
    }
}
