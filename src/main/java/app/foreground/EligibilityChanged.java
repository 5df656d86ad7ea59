/*
 * An engine command reporting that the activity with the given key has become eligible, or stopped
 * being eligible, for foreground. Equality and hashing cover both fields.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;

public final class EligibilityChanged implements EngineCommand {
    public final String activityKey;
    public final boolean eligibleForeground;

    /**
     * activityKey is not null-checked here, but hashCode calls activityKey.hashCode, so a null key
     * makes hashing throw.
     */
    public EligibilityChanged(String activityKey, boolean eligibleForeground) {
        this.activityKey = activityKey;
        this.eligibleForeground = eligibleForeground;
    }

    @Override
    public final boolean equals(Object var1) {
        if (this == var1) {
            return true;
        } else if (!(var1 instanceof EligibilityChanged)) {
            return false;
        } else {
            EligibilityChanged var3 = (EligibilityChanged) var1;
            if (!Intrinsics.areEqual(this.activityKey, var3.activityKey)) {
                return false;
            } else {
                return this.eligibleForeground == var3.eligibleForeground;
            }
        }
    }

    @Override
    public final int hashCode() {
        int var1 = this.activityKey.hashCode();
        // Example: for key hash h and eligibleForeground true, the result is 31 * h +
        // Boolean.hashCode(true).
        return Boolean.hashCode(this.eligibleForeground) + var1 * 31;
    }

    @Override
    public final String toString() {
        return "EligibilityChanged(activityKey=" + this.activityKey + ", eligibleForeground=" + this.eligibleForeground + ")";
    }
}
