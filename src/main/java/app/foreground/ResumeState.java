/*
 * Value command carrying an activity key and whether it is eligible for foreground, compared by
 * both fields.
 */
package app.foreground;

import java.util.Objects;

public final class ResumeState implements EngineCommand {
    public final String activityKey;
    public final boolean eligibleForeground;

    public ResumeState(String activityKey, boolean eligibleForeground) {
        this.activityKey = activityKey;
        this.eligibleForeground = eligibleForeground;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ResumeState)) {
            return false;
        }
        ResumeState resumeState = (ResumeState) obj;
        if (!Objects.equals(this.activityKey, resumeState.activityKey)) {
            return false;
        }
        return this.eligibleForeground == resumeState.eligibleForeground;
    }

    @Override
    public final int hashCode() {
        // 31 times the key's hash plus the flag's hash; it dereferences activityKey, so the key
        // must be non-null here even though equals accepts null.
        return Boolean.hashCode(this.eligibleForeground) + (this.activityKey.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Resume(activityKey=" + this.activityKey + ", eligibleForeground=" + this.eligibleForeground + ")";
    }
}
