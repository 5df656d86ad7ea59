/*
 * Stand-in for media3's androidx.media3.exoplayer.analytics.MediaMetricsListener, written for this
 * project: only the members the app's code reaches (media3 is not served here). The app's code
 * holds the bodies that report each built metrics event to the session, so the session, private in
 * media3, is public here.
 */
package androidx.media3.exoplayer.analytics;

import android.content.Context;
import android.media.metrics.PlaybackSession;

public final class MediaMetricsListener {
  private final Context context;
  public final PlaybackSession playbackSession;

  public MediaMetricsListener(Context context, PlaybackSession playbackSession) {
    this.context = context.getApplicationContext();
    this.playbackSession = playbackSession;
  }
}
