/*
 * Video-initialization event that carries duration, width, height and rotation correction as
 * longs, with equals, hashCode and toString based on those values.
 */
package app.fetch;

import io.flutter.plugins.videoplayer.PlatformVideoEvent;

import kotlin.collections.CollectionsKt;


import java.util.List;

public final class InitializationEvent extends PlatformVideoEvent {
    public final long duration;
    public final long width;
    public final long height;
    public final long rotationCorrection;

    public InitializationEvent(long duration, long width, long height, long rotationCorrection) {
        this.duration = duration;
        this.width = width;
        this.height = height;
        this.rotationCorrection = rotationCorrection;
    }

    /**
     * Packs the four fields in a fixed order; equals and hashCode both work on this list, so two
     * events with the same four values hash alike.
     */
    public final List toList() {
        return CollectionsKt.listOf(new Long[]{this.duration, this.width, this.height, this.rotationCorrection});
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof InitializationEvent)) {
            return false;
        }
        return this == obj || d3.a_2.p(toList(), ((InitializationEvent) obj).toList());
    }

    @Override
    public final int hashCode() {
        return toList().hashCode();
    }

    @Override
    public final String toString() {
        // Prints the fields in the same order that toList uses.
        StringBuilder sb = new StringBuilder("InitializationEvent(duration=").append(this.duration).append(", width=");
        sb.append(this.width);
        sb.append(", height=").append(this.height).append(", rotationCorrection=");
        return sb.append(this.rotationCorrection).append(")").toString();
    }
}
