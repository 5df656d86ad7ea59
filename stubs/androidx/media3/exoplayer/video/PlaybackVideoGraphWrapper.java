/*
 * Stand-in for media3's androidx.media3.exoplayer.video.PlaybackVideoGraphWrapper, written for this
 * project: only the member the app's code reaches (media3 is not served here and keeps it private).
 * The app's code holds the body that counts a flush as handled.
 */
package androidx.media3.exoplayer.video;

public final class PlaybackVideoGraphWrapper {
  public int pendingFlushCount;
}
