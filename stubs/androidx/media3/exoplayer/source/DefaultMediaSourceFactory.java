/*
 * Stand-in for media3's androidx.media3.exoplayer.source.DefaultMediaSourceFactory, written for
 * this project (media3 is not served here): it picks an HLS, RTSP or progressive stand-in source by
 * the item's MIME type or URI, each carrying this factory's DataSource.Factory (a plain
 * DefaultDataSource.Factory over HTTP when made from a Context).
 */
package androidx.media3.exoplayer.source;

import android.content.Context;
import android.net.Uri;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import java.util.Locale;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
  private final DataSource.Factory dataSourceFactory;

  public DefaultMediaSourceFactory(Context context) {
    this(new DefaultDataSource.Factory(context));
  }

  public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
    this.dataSourceFactory = dataSourceFactory;
  }

  @Override
  public MediaSource createMediaSource(MediaItem mediaItem) {
    MediaItem.LocalConfiguration configuration = mediaItem.localConfiguration;
    if (configuration == null) {
      throw new NullPointerException();
    }
    Uri uri = configuration.uri;
    String mimeType = configuration.mimeType;
    String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
    if ("rtsp".equalsIgnoreCase(uri.getScheme()) || MimeTypes.APPLICATION_RTSP.equals(mimeType)) {
      return new RtspMediaSource.Factory().createMediaSource(mediaItem);
    }
    if (MimeTypes.APPLICATION_M3U8.equals(mimeType) || path.endsWith(".m3u8") || path.endsWith(".m3u")) {
      return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
    }
    return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
  }
}
