/*
 * Value object for a single player id; equality and hash come from a one-element list holding that
 * id.
 */
package app.fetch;

import kotlin.collections.CollectionsKt;

public final class VideoViewParams {
    public final long playerId;

    public VideoViewParams(long playerId) {
        this.playerId = playerId;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof VideoViewParams)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        // The ids are boxed into lists on both sides, matching how hashCode builds its value.
        return d3.a_2.p(CollectionsKt.listOf(Long.valueOf(playerId)), CollectionsKt.listOf(Long.valueOf(((VideoViewParams) o).playerId)));
    }

    @Override
    public final int hashCode() {
        return CollectionsKt.listOf(Long.valueOf(playerId)).hashCode();
    }

    @Override
    public final String toString() {
        return "PlatformVideoViewCreationParams(playerId=" + playerId + ")";
    }
}
