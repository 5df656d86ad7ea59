/*
 * Wraps a track list as a value object whose equality and hash both come from a one-element list
 * holding that list.
 */
package app.fetch;

import kotlin.collections.CollectionsKt;
import java.util.List;

public final class AudioTrackData {
    public final List tracks;

    public AudioTrackData(List tracks) {this.tracks = tracks;}

    @Override
    public final boolean equals(Object o) {
      if (!(o instanceof AudioTrackData)) {
        return false;
      }
      if (this == o) {
        return true;
      }
      // Both track lists are wrapped the same way before the comparison, matching how hashCode
      // builds its value.
      return d3.a_2.p(CollectionsKt.listOf(tracks), CollectionsKt.listOf(((AudioTrackData) o).tracks));
    }

    @Override
    public final int hashCode() {return CollectionsKt.listOf(tracks).hashCode();}

    @Override
    public final String toString() {return "NativeAudioTrackData(exoPlayerTracks=" + tracks + ")";}
}
