/*
 * Stand-in for media3's androidx.media3.exoplayer.rtsp.RtspMediaSource, written for this project
 * (media3 is not served here): it carries the item only; RTSP has no DataSource, so the stand-in
 * player loads nothing for it.
 */
package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaSource;

public final class RtspMediaSource extends BaseMediaSource {

  public static final class Factory implements MediaSource.Factory {
    public Factory() {}

    @Override
    public RtspMediaSource createMediaSource(MediaItem mediaItem) {
      return new RtspMediaSource(mediaItem);
    }
  }

  private RtspMediaSource(MediaItem mediaItem) {
    super(mediaItem, null);
  }
}
