/*
 * Pair of a recorded call's value and its CallResult outcome, compared field by field.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;

public final class RecordedCall {
    public final Object value;
    public final CallResult result;

    public RecordedCall(Object value, CallResult result) {
        this.value = value;
        this.result = result;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RecordedCall)) {
            return false;
        }
        RecordedCall other = (RecordedCall) o;
        // Intrinsics.areEqual is null-safe, so two records with null values compare equal when
        // their results match.
        if (!Intrinsics.areEqual(this.value, other.value)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.result, other.result)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        Object v = this.value;
        // value may be null and hashes as 0; result is dereferenced, so it must be non-null, e.g.
        // a null value gives 0*31 + result hash.
        int h = (v == null ? 0 : v.hashCode()) * 31;
        return this.result.hashCode() + h;
    }

    @Override
    public final String toString() {
        return "RecordedCall(value=" + this.value + ", result=" + this.result + ")";
    }
}
