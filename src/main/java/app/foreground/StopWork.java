/*
 * Pairs a physical stop attempt with the service holder meant to carry it out, compared and hashed
 * by both.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;

public final class StopWork {
    public final PhysicalStopAttempt attempt;
    public final ServiceHolder driver;

    public StopWork(PhysicalStopAttempt attempt, ServiceHolder driver) {
        // A null attempt throws here, while the driver may be null.
        Intrinsics.checkNotNullParameter(attempt, "attempt");

        this.attempt = attempt;
        this.driver = driver;
    }

    public boolean equals(Object out) {
        if (this == out) {
            return true;
        }
        if (!(out instanceof StopWork)) {
            return false;
        }

        StopWork other = (StopWork) out;
        if (!Intrinsics.areEqual(this.attempt, other.attempt)) {
            return false;
        }

        return Intrinsics.areEqual(this.driver, other.driver);
    }

    public int hashCode() {
        int result = this.attempt.hashCode();

        result *= 31;

        ServiceHolder por = this.driver;

        // A null driver leaves the hash at 31 times the attempt's hash.
        if (por == null) {
            return result;
        }

        return result + por.hashCode();
    }

    public String toString() {
        return "StopWork(attempt=" + this.attempt + ", driver=" + this.driver + ")";
    }
}
