/*
 * Playback-state event holding a single boolean; hashCode wraps the flag in a one-element list, so
 * events with the same flag hash alike, and equals also compares one-element lists.
 */
package app.fetch;

import io.flutter.plugins.videoplayer.PlatformVideoEvent;

import kotlin.collections.CollectionsKt;
import app.log.ErrorLog;

public final class IsPlayingStateEvent extends PlatformVideoEvent {
    public final boolean isPlaying;

    public IsPlayingStateEvent(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof IsPlayingStateEvent)) {
            return false;
        }
        return this == obj || d3.a_2.p(CollectionsKt.listOf(this.isPlaying), CollectionsKt.listOf(((IsPlayingStateEvent) obj).isPlaying));
    }

    @Override
    public final int hashCode() {
        return CollectionsKt.listOf(this.isPlaying).hashCode();
    }

    @Override
    public final String toString() {
        return "IsPlayingStateEvent(isPlaying=" + this.isPlaying + ")";
    }
}
