/*
 * EngineCommand value that pairs an activity key with an eligibleForeground flag, and equality
 * compares both fields. hashCode is 31 times the key's hash plus Boolean.hashCode of the flag, so
 * true adds 1231 and false adds 1237.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;

public final class DestroyRequest implements EngineCommand {
	public final String activityKey;

	public final boolean eligibleForeground;
	public DestroyRequest(String activityKey, boolean eligibleForeground) {
		this.activityKey = activityKey;
		this.eligibleForeground = eligibleForeground;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof DestroyRequest)) {
			return false;
		}
		DestroyRequest that = (DestroyRequest) other;
		if (!Intrinsics.areEqual(activityKey, that.activityKey)) {
			return false;
		}
		return eligibleForeground == that.eligibleForeground;
	}

	@Override
	public int hashCode() {
		return Boolean.hashCode(eligibleForeground) + activityKey.hashCode() * 31;
	}

	@Override
	public String toString() {
		return "Destroy(activityKey=" + activityKey + ", eligibleForeground=" + eligibleForeground + ")";
	}
}
