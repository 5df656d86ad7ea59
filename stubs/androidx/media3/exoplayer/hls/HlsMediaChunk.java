/*
 * Stand-in for media3's androidx.media3.exoplayer.hls.HlsMediaChunk, written for this project: only
 * the member the app's code reads (media3 is not served here; the stand-in player loads no HLS
 * chunks).
 */
package androidx.media3.exoplayer.hls;

import android.net.Uri;

public final class HlsMediaChunk {
  /** The URL of the media playlist the chunk came from. */
  public final Uri playlistUrl;

  public HlsMediaChunk(Uri playlistUrl) {
    this.playlistUrl = playlistUrl;
  }
}
