/*
 * Stand-in for media3's androidx.media3.exoplayer.source.BaseMediaSource, written for this project
 * (media3 is not served here). A stand-in MediaSource carries its MediaItem and the
 * DataSource.Factory it was made with; the stand-in player opens the item's URI through it once.
 */
package androidx.media3.exoplayer.source;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

public abstract class BaseMediaSource implements MediaSource {
  private final MediaItem mediaItem;
  @Nullable private final DataSource.Factory dataSourceFactory;

  protected BaseMediaSource(MediaItem mediaItem, @Nullable DataSource.Factory dataSourceFactory) {
    this.mediaItem = mediaItem;
    this.dataSourceFactory = dataSourceFactory;
  }

  @Override
  public MediaItem getMediaItem() {
    return mediaItem;
  }

  /** The factory the stand-in player loads this source's URI through; null when it has none. */
  @Nullable
  public DataSource.Factory getDataSourceFactory() {
    return dataSourceFactory;
  }
}
