/*
 * Value pair of a process epoch and an instance token identifying one physical instance, compared,
 * hashed and printed on both fields.
 */
package app.foreground;

public final class PhysicalIdentity {
    public final long processEpoch;
    public final long instanceToken;

    public PhysicalIdentity(long processEpoch, long instanceToken) {
        this.processEpoch = processEpoch;
        this.instanceToken = instanceToken;
        // Both parts must be positive: zero or a negative value throws IllegalArgumentException
        // once the fields are set, so no instance with such values is ever returned.
        if (processEpoch <= 0L) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (instanceToken <= 0L) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PhysicalIdentity)) {
            return false;
        }
        PhysicalIdentity physicalIdentity = (PhysicalIdentity) obj;
        if (this.processEpoch != physicalIdentity.processEpoch) {
            return false;
        }
        return this.instanceToken == physicalIdentity.instanceToken;
    }

    @Override
    public final int hashCode() {
        // 31 times the epoch hash plus the token hash, consistent with equals on both fields.
        return Long.hashCode(this.instanceToken) + (Long.hashCode(this.processEpoch) * 31);
    }

    @Override
    public final String toString() {
        return "XhtDownloadForegroundPhysicalIdentity(processEpoch=" + this.processEpoch
                + ", instanceToken=" + this.instanceToken + ")";
    }
}
