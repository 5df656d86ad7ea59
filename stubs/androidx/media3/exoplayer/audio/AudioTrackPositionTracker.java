/*
 * Stand-in for media3's androidx.media3.exoplayer.audio.AudioTrackPositionTracker, written for this
 * project (media3 is not served here): the fields the app's clock-compat code reaches by reflection.
 */
package androidx.media3.exoplayer.audio;

public final class AudioTrackPositionTracker {
  private final AudioTimestampPoller audioTimestampPoller = new AudioTimestampPoller();
  private long lastPositionUs;
  private long lastSystemTimeUs;
}
