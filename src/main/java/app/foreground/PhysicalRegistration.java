/*
 * Immutable value pairing a PhysicalIdentity with an accepted flag, compared, hashed and printed
 * by both fields.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;

public final class PhysicalRegistration {
    public final PhysicalIdentity identity;
    public final boolean accepted;

    public PhysicalRegistration(PhysicalIdentity identity, boolean accepted) {
        this.identity = identity;
        this.accepted = accepted;
    }

    // XhtDownloadForegroundPhysicalRegistration
    @Override public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PhysicalRegistration)) return false;
        PhysicalRegistration otherRegistration = (PhysicalRegistration) other;
        // Intrinsics.areEqual treats two null identities as equal and calls equals otherwise.
        if (!Intrinsics.areEqual(identity, otherRegistration.identity)) return false;
        if (accepted != otherRegistration.accepted) return false;
        return true;
    }

    // XhtDownloadForegroundPhysicalRegistration
    @Override public final int hashCode() {
        // Combines as identity hash times 31 plus the flag's hash, consistent with equals;
        // identity is dereferenced directly, so a null identity throws here though equals accepts
        // it.
        return Boolean.hashCode(accepted) + identity.hashCode() * 31;
    }

    // XhtDownloadForegroundPhysicalRegistration
    @Override public final String toString() {
        return new StringBuilder().append("XhtDownloadForegroundPhysicalRegistration(identity=")
            .append(identity).append(", accepted=").append(accepted).append(')').toString();
    }
}
