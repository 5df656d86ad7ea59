/*
 * Stand-in for media3's androidx.media3.common.MediaMetadata, written for this project: only the
 * members the app's code calls (media3 is not served here).
 */
package androidx.media3.common;

public final class MediaMetadata {
  public static final MediaMetadata EMPTY = new MediaMetadata();

  private MediaMetadata() {}
}
