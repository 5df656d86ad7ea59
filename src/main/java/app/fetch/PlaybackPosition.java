/*
 * Pairs a play position with a buffered position as a value object; equals and hashCode both go
 * through asList.
 */
package app.fetch;

import kotlin.collections.CollectionsKt;
import java.util.List;

public final class PlaybackPosition {
    public final long bufferPosition;
    public final long playPosition;

    /**
     * Argument order is play position then buffer position, the reverse of the field declarations.
     */
    public PlaybackPosition(long playPosition, long bufferPosition) {
        this.playPosition = playPosition;
        this.bufferPosition = bufferPosition;
    }

    public final List asList() {
        // Order is play position then buffered position; equals and hashCode both depend on it.
        return CollectionsKt.listOf(new Long[]{Long.valueOf(playPosition), Long.valueOf(bufferPosition)});
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof PlaybackPosition)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        return d3.a_2.p(asList(), ((PlaybackPosition) obj).asList());
    }

    @Override
    public final int hashCode() {
        return asList().hashCode();
    }

    @Override
    public final String toString() {
        return "PlaybackState(playPosition=" + playPosition
                + ", bufferPosition=" + bufferPosition + ")";
    }
}
