/*
 * Stand-in for media3's androidx.media3.exoplayer.hls.HlsSampleStreamWrapper, written for this
 * project: only the members the app's code reaches (media3 is not served here; the stand-in player
 * loads no HLS samples). media3 keeps these members private.
 */
package androidx.media3.exoplayer.hls;

import androidx.annotation.Nullable;
import androidx.media3.exoplayer.source.TrackGroupArray;

public final class HlsSampleStreamWrapper {
  public TrackGroupArray trackGroups;
  /** Typed in media3 as its Callback interface, whose only implementation this is. */
  @Nullable public HlsMediaPeriod.SampleStreamWrapperCallback callback;
  private boolean prepared;

  public HlsSampleStreamWrapper(TrackGroupArray trackGroups) {
    this.trackGroups = trackGroups;
    this.prepared = true;
  }

  public void assertIsPrepared() {
    if (!prepared) {
      throw new IllegalStateException();
    }
  }
}
