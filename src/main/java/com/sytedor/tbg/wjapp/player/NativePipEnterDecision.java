/*
 * Immutable result of a picture-in-picture entry check: whether entry is allowed and an optional
 * reason it was skipped, with value equality on both.
 */
package com.sytedor.tbg.wjapp.player;

import java.util.Objects;

public final class NativePipEnterDecision {
    public final boolean allowed;
    /**
     * Nullable; equals and hashCode accept null, hashing it as 0.
     */
    public final String skippedReason;

    public NativePipEnterDecision(boolean allowed, String skippedReason) {
        this.allowed = allowed;
        this.skippedReason = skippedReason;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NativePipEnterDecision)) {
            return false;
        }
        NativePipEnterDecision other = (NativePipEnterDecision) o;
        return allowed == other.allowed && Objects.equals(skippedReason, other.skippedReason);
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(allowed) * 31 + (skippedReason == null ? 0 : skippedReason.hashCode());
    }

    @Override
    public final String toString() {
        return "NativePipEnterDecision(allowed=" + allowed + ", skippedReason=" + skippedReason + ")";
    }
}
