/*
 * Stand-in for the video_player plugin's io.flutter.plugins.videoplayer.VideoAsset, written for
 * this project: the base of the asset kinds the app's code defines, with only the members they
 * use and override.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaSource;

public abstract class VideoAsset {
  protected final String assetUrl;

  protected VideoAsset(String assetUrl) {
    this.assetUrl = assetUrl;
  }

  public abstract MediaItem getMediaItem();

  public abstract MediaSource.Factory getMediaSourceFactory(Context context);
}
