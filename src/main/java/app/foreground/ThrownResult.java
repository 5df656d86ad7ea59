/*
 * CallResult for a call that threw, holding the throwable. Equality defers to the throwable's
 * equals, which is identity unless a subclass overrides it, and hashCode needs a non-null
 * throwable.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;

public final class ThrownResult extends CallResult {
    public final Throwable throwable;

    public ThrownResult(Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ThrownResult)) {
            return false;
        }
        ThrownResult other = (ThrownResult) o;
        if (!Intrinsics.areEqual(this.throwable, other.throwable)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.throwable.hashCode();
    }

    public final String toString() {
        return "Threw(throwable=" + this.throwable + ")";
    }
}
