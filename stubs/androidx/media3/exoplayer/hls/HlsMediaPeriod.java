/*
 * Stand-in for media3's androidx.media3.exoplayer.hls.HlsMediaPeriod, written for this project: only
 * the members the app's code reaches (media3 is not served here; the stand-in player creates no HLS
 * periods). Its playlist tracker, private in media3 and typed there as the HlsPlaylistTracker
 * interface, is the DefaultHlsPlaylistTracker here, in a public field.
 */
package androidx.media3.exoplayer.hls;

import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistTracker;

public final class HlsMediaPeriod {

  /**
   * The period's callback for its sample stream wrappers. An inner class in media3; static here,
   * with the period it belongs to in {@code mediaPeriod}, because the app's code reads it.
   */
  public static final class SampleStreamWrapperCallback {
    public final HlsMediaPeriod mediaPeriod;

    public SampleStreamWrapperCallback(HlsMediaPeriod mediaPeriod) {
      this.mediaPeriod = mediaPeriod;
    }
  }

  public final DefaultHlsPlaylistTracker playlistTracker;

  public HlsMediaPeriod(DefaultHlsPlaylistTracker playlistTracker) {
    this.playlistTracker = playlistTracker;
  }
}
