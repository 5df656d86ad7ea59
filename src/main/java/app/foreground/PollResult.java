/*
 * Immutable result of a physical foreground poll: an optional stop attempt, an optional next check
 * time in uptime milliseconds, and flags for waiting on a start obligation and for having a live
 * instance. Equality, hashing and text all cover the four fields in that order.
 */
package app.foreground;

import java.util.Objects;

public final class PollResult {
    public final PhysicalStopAttempt stopAttempt;
    /**
     * Nullable; equals treats two nulls as equal and hashCode hashes null as 0.
     */
    public final Long nextCheckUptimeMs;
    public final boolean waitingForStartObligation;
    public final boolean liveInstance;

    public PollResult(PhysicalStopAttempt stopAttempt, Long nextCheckUptimeMs, boolean waitingForStartObligation, boolean liveInstance) {
        this.stopAttempt = stopAttempt;
        this.nextCheckUptimeMs = nextCheckUptimeMs;
        this.waitingForStartObligation = waitingForStartObligation;
        this.liveInstance = liveInstance;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PollResult)) {
            return false;
        }
        PollResult pollResult = (PollResult) obj;
        // Objects.equals lets each nullable field match null against null.
        if (!Objects.equals(this.stopAttempt, pollResult.stopAttempt)) {
            return false;
        }
        if (!Objects.equals(this.nextCheckUptimeMs, pollResult.nextCheckUptimeMs)) {
            return false;
        }
        if (this.waitingForStartObligation != pollResult.waitingForStartObligation) {
            return false;
        }
        return this.liveInstance == pollResult.liveInstance;
    }

    @Override
    public final int hashCode() {
        PhysicalStopAttempt physicalStopAttempt = this.stopAttempt;
        // Standard 31-multiplier chain in field order, with null fields contributing 0, so objects
        // that are equal hash alike.
        int iHashCode = (physicalStopAttempt == null ? 0 : physicalStopAttempt.hashCode()) * 31;
        Long l = this.nextCheckUptimeMs;
        int combined = ((iHashCode + (l != null ? l.hashCode() : 0)) * 31 + Boolean.hashCode(this.waitingForStartObligation)) * 31;
        return Boolean.hashCode(this.liveInstance) + combined;
    }

    @Override
    public final String toString() {
        return "XhtDownloadForegroundPhysicalPollResult(stopAttempt=" + this.stopAttempt
                + ", nextCheckUptimeMs=" + this.nextCheckUptimeMs
                + ", waitingForStartObligation=" + this.waitingForStartObligation
                + ", liveInstance=" + this.liveInstance + ")";
    }
}
