/*
 * Immutable result of one VisibilityTracker.applyEvent call: the state snapshot after the event,
 * the epoch to schedule a background confirmation for, and flags for a confirmed background and a
 * background-budget reset. Equality, hashing and printing cover all four fields.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;

public final class VisibilityReduction {
    public final ForegroundVisibilitySnapshot snapshot;
    /**
     * Null when the event scheduled nothing; otherwise the value a later ConfirmBackgroundCommand
     * must carry for the tracker to confirm the background.
     */
    public final Long epoch;
    public final boolean didConfirmBackground;
    public final boolean shouldResetBackgroundBudget;

    public VisibilityReduction(
        ForegroundVisibilitySnapshot snapshot,
        Long epoch,
        boolean didConfirmBackground,
        boolean shouldResetBackgroundBudget
    ) {
        this.snapshot = snapshot;
        this.epoch = epoch;
        this.didConfirmBackground = didConfirmBackground;
        this.shouldResetBackgroundBudget = shouldResetBackgroundBudget;
    }

    // XhtDownloadForegroundVisibilityReduction
    @Override public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof VisibilityReduction)) return false;
        VisibilityReduction otherReduction = (VisibilityReduction) other;
        if (!Intrinsics.areEqual(snapshot, otherReduction.snapshot)) return false;
        // Compares the boxed epochs by value, with two nulls equal.
        if (!Intrinsics.areEqual(epoch, otherReduction.epoch)) return false;
        if (didConfirmBackground != otherReduction.didConfirmBackground) return false;
        if (shouldResetBackgroundBudget != otherReduction.shouldResetBackgroundBudget) return false;
        return true;
    }

    // XhtDownloadForegroundVisibilityReduction
    @Override public final int hashCode() {
        // Built as ((snapshot*31 + epoch)*31 + first flag)*31 + second flag, a null epoch counting
        // as 0; snapshot is dereferenced, so it must not be null.
        int result = snapshot.hashCode();
        Long epochRef = epoch;
        result = result * 31 + (epochRef == null ? 0 : epochRef.hashCode());
        result = (result * 31 + Boolean.hashCode(didConfirmBackground)) * 31;
        return Boolean.hashCode(shouldResetBackgroundBudget) + result;
    }

    // XhtDownloadForegroundVisibilityReduction
    @Override public final String toString() {
        return new StringBuilder().append("XhtDownloadForegroundVisibilityReduction(snapshot=").append(snapshot)
            .append(", scheduleBackgroundConfirmationEpoch=").append(epoch)
            .append(", didConfirmBackground=").append(didConfirmBackground)
            .append(", shouldResetBackgroundBudget=").append(shouldResetBackgroundBudget).append(')').toString();
    }
}
