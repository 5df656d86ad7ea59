/*
 * Stand-in for media3's androidx.media3.exoplayer.source.MediaPeriod, written for this project:
 * only the members the app's code calls (media3 is not served here; the stand-in player loads no
 * periods).
 */
package androidx.media3.exoplayer.source;

public interface MediaPeriod {
  TrackGroupArray getTrackGroups();
}
