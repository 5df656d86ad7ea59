package app.fetch;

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
      // Both lists pass through the same j3.f_2.A call that hashCode uses before comparing.
      return d3.a_2.p(j3.f_2.A(tracks), j3.f_2.A(((AudioTrackData) o).tracks));
    }

    @Override
    public final int hashCode() {return j3.f_2.A(tracks).hashCode();}

    @Override
    public final String toString() {return "NativeAudioTrackData(exoPlayerTracks=" + tracks + ")";}
}
