/*
 * Immutable group of probe events tagged with its context, a core id, a player instance id and a
 * media generation number, with value equality over all five fields.
 */
package com.sytedor.tbg.wjapp.player;

import java.util.List;
import java.util.Objects;

public final class NativeNodeProbeBatch {
    public final NativeNodeProbeContext context;
    public final long coreId;
    public final long playerInstanceId;
    public final long mediaGeneration;
    /**
     * Raw List of events; equality and hashing delegate to the list, so two batches holding equal
     * events in the same order are equal.
     */
    public final List events;

    public NativeNodeProbeBatch(NativeNodeProbeContext context, long coreId, long playerInstanceId,
            long mediaGeneration, List events) {
        this.context = context;
        this.coreId = coreId;
        this.playerInstanceId = playerInstanceId;
        this.mediaGeneration = mediaGeneration;
        this.events = events;
    }

    @Override
    public final int hashCode() {
        // context and events must be non-null here, although equals compares them null-safely.
        int result = context.hashCode();
        result = result * 31 + Long.hashCode(coreId);
        result = result * 31 + Long.hashCode(playerInstanceId);
        result = result * 31 + Long.hashCode(mediaGeneration);
        return result * 31 + events.hashCode();
    }

    @Override
    public final String toString() {
        return "NativeNodeProbeBatch(context=" + context + ", coreId=" + coreId + ", playerInstanceId="
                + playerInstanceId + ", mediaGeneration=" + mediaGeneration + ", events=" + events + ")";
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NativeNodeProbeBatch)) {
            return false;
        }
        NativeNodeProbeBatch other = (NativeNodeProbeBatch) o;
        return Objects.equals(context, other.context) && coreId == other.coreId
                && playerInstanceId == other.playerInstanceId && mediaGeneration == other.mediaGeneration
                && Objects.equals(events, other.events);
    }
}
