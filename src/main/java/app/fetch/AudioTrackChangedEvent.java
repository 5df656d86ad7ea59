/*
 * Immutable player event carrying the id of the selected audio track, queued by PlayerEventAdapter
 * whenever tracks change; the id is null when no selected track is found.
 */
package app.fetch;

import io.flutter.plugins.videoplayer.PlatformVideoEvent;

import kotlin.collections.CollectionsKt;

public final class AudioTrackChangedEvent extends PlatformVideoEvent {
    public final String selectedTrackId;

    public AudioTrackChangedEvent(String selectedTrackId) {
        this.selectedTrackId = selectedTrackId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AudioTrackChangedEvent)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        return d3.a_2.p(CollectionsKt.listOf(selectedTrackId), CollectionsKt.listOf(((AudioTrackChangedEvent) obj).selectedTrackId));
    }

    /**
     * Hashes a one-element list holding the id, so events with equal ids hash alike and a null id
     * still hashes without error.
     */
    @Override
    public int hashCode() {
        return CollectionsKt.listOf(selectedTrackId).hashCode();
    }

    @Override
    public String toString() {
        return "AudioTrackChangedEvent(selectedTrackId=" + selectedTrackId + ")";
    }
}
