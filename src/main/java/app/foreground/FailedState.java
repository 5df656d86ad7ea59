/*
 * Wraps the throwable from a failure; two instances are equal when Intrinsics.areEqual finds their
 * throwables equal, so same-object or equals-matching throwables.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;

public final class FailedState {
    public final Throwable throwable;

    public FailedState(Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof FailedState) && Intrinsics.areEqual(this.throwable, ((FailedState) obj).throwable);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A null throwable makes this throw NullPointerException, while equals tolerates null
        // through Intrinsics.areEqual.
        return this.throwable.hashCode();
    }

    @Override
    public final String toString() {
        return "Failed(throwable=" + this.throwable + ")";
    }
}
