/*
 * Pairs the result of the stop-foreground call with the result of the stop-self call, compared and
 * hashed by both.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;

public final class ForegroundActiveOrRetryStopOutcome {
    public final CallResult stopForegroundCall;
    public final CallResult stopSelfCall;

    public ForegroundActiveOrRetryStopOutcome(
            CallResult stopForegroundCall,
            CallResult stopSelfCall
    ) {
        // The stop-foreground result comes first and leads both equals and the hash.
        this.stopForegroundCall = stopForegroundCall;
        this.stopSelfCall = stopSelfCall;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ForegroundActiveOrRetryStopOutcome)) {
            return false;
        }
        ForegroundActiveOrRetryStopOutcome other = (ForegroundActiveOrRetryStopOutcome) o;
        if (!Intrinsics.areEqual(this.stopForegroundCall, other.stopForegroundCall)) {
            return false;
        }
        return Intrinsics.areEqual(this.stopSelfCall, other.stopSelfCall);
    }

    public int hashCode() {
        // Both results are dereferenced here, so hashing needs two non-null results, while equals
        // compares them tolerating nulls.
        int result = this.stopForegroundCall.hashCode();

        result *= 31;

        return result + this.stopSelfCall.hashCode();
    }

    public String toString() {
        return "XhtDownloadForegroundActiveOrRetryStopOutcome("
                + "stopForegroundCall=" + this.stopForegroundCall
                + ", stopSelfCall=" + this.stopSelfCall
                + ")";
    }
}
