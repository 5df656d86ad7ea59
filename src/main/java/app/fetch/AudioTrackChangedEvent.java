package app.fetch;

/**
 * Carries the selected audio track ID; PlayerEventAdapter posts it with null when no track is
 * selected.
 */
public final class AudioTrackChangedEvent extends PlayerEvent {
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
        // equals and hashCode both pass selectedTrackId through j3.f_2.A, which keeps them
        // consistent.
        return d3.a_2.p(j3.f_2.A(selectedTrackId), j3.f_2.A(((AudioTrackChangedEvent) obj).selectedTrackId));
    }

    @Override
    public int hashCode() {
        return j3.f_2.A(selectedTrackId).hashCode();
    }

    @Override
    public String toString() {
        return androidx.datastore.preferences.protobuf.g_2.x("AudioTrackChangedEvent(selectedTrackId=", selectedTrackId, ")");
    }
}
