/*
 * Immutable value pairing a foreground phase with the resumed and eligible resumed activity key
 * sets and an optional pending background epoch. equals and hashCode compare all four fields, so
 * two snapshots with equal contents are interchangeable as map keys or in change checks.
 */
package app.foreground;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class ForegroundVisibilitySnapshot {
    public final ForegroundState4 phase;
    public final Set resumedActivityKeys;
    public final Set eligibleResumedActivityKeys;
    /**
     * Null when no background epoch is pending; equals and hashCode both accept null here.
     */
    public final Long pendingBackgroundEpoch;

    public ForegroundVisibilitySnapshot(ForegroundState4 phase,
                                                  Set resumedActivityKeys,
                                                  Set eligibleResumedActivityKeys,
                                                  Long pendingBackgroundEpoch) {
        // Only phase is checked; hashCode calls hashCode on both sets, so they must be non-null as
        // well.
        Intrinsics.checkNotNullParameter(phase, "phase");
        this.phase = phase;
        this.resumedActivityKeys = resumedActivityKeys;
        this.eligibleResumedActivityKeys = eligibleResumedActivityKeys;
        this.pendingBackgroundEpoch = pendingBackgroundEpoch;
    }

    @Override
    public String toString() {
        return
                "XhtDownloadForegroundVisibilitySnapshot(phase=" + this.phase + ", resumedActivityKeys=" + this.resumedActivityKeys +
                ", eligibleResumedActivityKeys=" + this.eligibleResumedActivityKeys +
                ", pendingBackgroundEpoch=" + this.pendingBackgroundEpoch + ")";
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination over all four fields, in declaration order, with 0
        // for a null epoch.
        return (((((this.phase.hashCode() * 31) + this.resumedActivityKeys.hashCode()) *
                31) + this.eligibleResumedActivityKeys.hashCode()) * 31) +
                (this.pendingBackgroundEpoch == null ? 0 : this.pendingBackgroundEpoch.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ForegroundVisibilitySnapshot)) return false;

        ForegroundVisibilitySnapshot other = (ForegroundVisibilitySnapshot) obj;
        // Phase is compared by reference; the sets and the epoch are compared by value.
        if (phase != other.phase) return false;
        if (!Intrinsics.areEqual(resumedActivityKeys, other.resumedActivityKeys))
            return false;
        if (!Intrinsics.areEqual(eligibleResumedActivityKeys,
                other.eligibleResumedActivityKeys)) return false;
        return Intrinsics.areEqual(pendingBackgroundEpoch, other.pendingBackgroundEpoch);
    }
}
