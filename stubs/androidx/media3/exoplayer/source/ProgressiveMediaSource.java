/*
 * Stand-in for media3's androidx.media3.exoplayer.source.ProgressiveMediaSource, written for this
 * project (media3 is not served here): it carries the item and its DataSource.Factory.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

public final class ProgressiveMediaSource extends BaseMediaSource {

  public static final class Factory implements MediaSource.Factory {
    private final DataSource.Factory dataSourceFactory;

    public Factory(DataSource.Factory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
      return new ProgressiveMediaSource(mediaItem, dataSourceFactory);
    }
  }

  private ProgressiveMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
    super(mediaItem, dataSourceFactory);
  }
}
