/*
 * Immutable description of a timeout event: an id, the generation it belongs to, a reason, a list
 * of task ids and a flag for reconstructing all tasks. withTaskIds copies an event with a
 * different task-id list and keeps every other field. Equality covers all five fields, so a copy
 * made with an equal list equals the original.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class TimeoutEvent {
    public final long eventId;
    public final long generation;
    public final String reason;
    public final List taskIds;
    public final boolean reconstructAllTasks;

    /**
     * Nothing is checked here; a null reason or taskIds is stored as given, but hashCode then
     * throws.
     */
    public TimeoutEvent(long eventId, long generation, String reason, List taskIds, boolean reconstructAllTasks) {
        this.eventId = eventId;
        this.generation = generation;
        this.reason = reason;
        this.taskIds = taskIds;
        this.reconstructAllTasks = reconstructAllTasks;
    }

    public static TimeoutEvent withTaskIds(TimeoutEvent event, List taskIds) {
        long eventId = event.eventId;
        long generation = event.generation;
        String reason = event.reason;
        boolean reconstructAllTasks = event.reconstructAllTasks;
        // The check runs on the copied reason, so withTaskIds rejects an event whose reason is
        // null, though the constructor accepted it; taskIds is not checked.
        Intrinsics.checkNotNullParameter(reason, "reason");
        return new TimeoutEvent(eventId, generation, reason, taskIds, reconstructAllTasks);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TimeoutEvent)) {
            return false;
        }
        TimeoutEvent timeoutEvent = (TimeoutEvent) obj;
        if (this.eventId != timeoutEvent.eventId || this.generation != timeoutEvent.generation || !Intrinsics.areEqual(this.reason, timeoutEvent.reason) || !Intrinsics.areEqual(this.taskIds, timeoutEvent.taskIds) || this.reconstructAllTasks != timeoutEvent.reconstructAllTasks) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines eventId, generation, reason, taskIds and the flag in that order with multiplier
        // 31; the list's hash depends on its elements and their order, so reordering task ids
        // changes it.
        return Boolean.hashCode(this.reconstructAllTasks) + ((this.taskIds.hashCode() + ((Long.hashCode(this.eventId) * 31 + Long.hashCode(this.generation)) * 31 + this.reason.hashCode()) * 31) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("XhtDownloadForegroundTimeoutEvent(eventId=").append(this.eventId).append(", generation=");
        builder.append(this.generation);
        builder.append(", reason=");
        builder.append(this.reason);
        builder.append(", taskIds=");
        builder.append(this.taskIds);
        builder.append(", reconstructAllTasks=");
        builder.append(this.reconstructAllTasks);
        builder.append(")");
        return builder.toString();
    }
}
