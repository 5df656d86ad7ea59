/*
 * Stand-in for media3's androidx.media3.exoplayer.audio.AudioTimestampPoller, written for this
 * project (media3 is not served here): the fields the app's clock-compat code reaches by reflection.
 */
package androidx.media3.exoplayer.audio;

public final class AudioTimestampPoller {
  private int state;
  private long sampleIntervalUs;
}
