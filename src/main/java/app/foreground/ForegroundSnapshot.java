/*
 * Immutable snapshot of download foreground status: the active task ids, an active count, the
 * latest title and the number of pending starts. It has value equality and a readable toString.
 */
package app.foreground;

import java.util.List;
import java.util.Objects;

public final class ForegroundSnapshot {
    public final List<String> activeTaskIds;
    /**
     * Stored separately from the list; nothing here checks that it equals the list size.
     */
    public final int activeCount;
    public final String latestTitle;
    public final int pendingStartCount;

    public ForegroundSnapshot(List<String> list, int i3, String str, int i4) {
        this.activeTaskIds = list;
        this.activeCount = i3;
        this.latestTitle = str;
        this.pendingStartCount = i4;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ForegroundSnapshot)) {
            return false;
        }
        ForegroundSnapshot foregroundSnapshot = (ForegroundSnapshot) obj;
        return Objects.equals(this.activeTaskIds, foregroundSnapshot.activeTaskIds)
                && this.activeCount == foregroundSnapshot.activeCount
                && Objects.equals(this.latestTitle, foregroundSnapshot.latestTitle)
                && this.pendingStartCount == foregroundSnapshot.pendingStartCount;
    }

    @Override
    public final int hashCode() {
        // Combines list, count, title and pending count in that order with factor 31, counting a
        // null title as 0. This matches equals, so equal snapshots hash alike.
        int h = (Integer.hashCode(this.activeCount) + this.activeTaskIds.hashCode() * 31) * 31;
        String str = this.latestTitle;
        return Integer.hashCode(this.pendingStartCount) + ((h + (str == null ? 0 : str.hashCode())) * 31);
    }

    @Override
    public final String toString() {
        return "XhtDownloadForegroundSnapshot(activeTaskIds=" + this.activeTaskIds + ", activeCount=" + this.activeCount + ", latestTitle=" + this.latestTitle + ", pendingStartCount=" + this.pendingStartCount + ")";
    }
}
