/*
 * Stand-in for media3's androidx.media3.exoplayer.MediaSourceInfoHolder, written for this project
 * (media3 is not served here).
 */
package androidx.media3.exoplayer;

import androidx.media3.common.Timeline;

public interface MediaSourceInfoHolder {
  Object getUid();

  Timeline getTimeline();
}
