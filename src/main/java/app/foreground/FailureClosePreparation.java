/*
 * Immutable value holding an accepted flag, an optional TimeoutEvent and an optional bookkeeping
 * failure text. Equality and hashing cover all three fields, with null equal to null and hashing
 * to 0, so two instances with equal fields compare equal and hash alike.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;

public final class FailureClosePreparation {
    public final boolean accepted;
    public final String bookkeepingFailure;
    public final TimeoutEvent event;

    public FailureClosePreparation(boolean accepted, TimeoutEvent event, String bookkeepingFailure) {
        this.accepted = accepted;
        this.event = event;
        this.bookkeepingFailure = bookkeepingFailure;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FailureClosePreparation)) {
            return false;
        }
        FailureClosePreparation failureClosePreparation = (FailureClosePreparation) other;
        // Fields are compared in order, and the first mismatch returns false.
        if (this.accepted != failureClosePreparation.accepted) {
            return false;
        }
        if (!Intrinsics.areEqual(this.event, failureClosePreparation.event)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.bookkeepingFailure, failureClosePreparation.bookkeepingFailure)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the fields with multiplier 31 in the order accepted, event, bookkeepingFailure.
        // For example, accepted true with both others null gives 1231*31=38161, then
        // 38161*31=1182991.
        int hashCode = Boolean.hashCode(this.accepted) * 31;
        TimeoutEvent timeoutEvent = this.event;
        return ((hashCode + (timeoutEvent == null ? 0 : timeoutEvent.hashCode())) * 31) + (this.bookkeepingFailure != null ? this.bookkeepingFailure.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // The printed label begins with SupervisorFailureClosePreparation, not with this class's
        // name.
        StringBuilder sb = new StringBuilder("SupervisorFailureClosePreparation(accepted=");
        sb.append(this.accepted);
        sb.append(", event=");
        sb.append(this.event);
        sb.append(", bookkeepingFailure=");
        return sb.append(this.bookkeepingFailure).append(")").toString();
    }
}
