/*
 * Stand-in for media3's androidx.media3.exoplayer.hls.HlsMediaSource, written for this project
 * (media3 is not served here): it carries the item and its DataSource.Factory; the stand-in player
 * loads its playlist and segments through that factory (ExoPlayerImplInternal).
 */
package androidx.media3.exoplayer.hls;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaSource;

public final class HlsMediaSource extends BaseMediaSource {

  public static final class Factory implements MediaSource.Factory {
    private final DataSource.Factory dataSourceFactory;

    public Factory(DataSource.Factory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public HlsMediaSource createMediaSource(MediaItem mediaItem) {
      return new HlsMediaSource(mediaItem, dataSourceFactory);
    }
  }

  private HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
    super(mediaItem, dataSourceFactory);
  }
}
