/*
 * Stand-in for media3's androidx.media3.common.util.TimestampAdjuster, written for this project: only the
 * members the app's code calls (media3 is not served here; the stand-in player extracts nothing).
 */
package androidx.media3.common.util;

public final class TimestampAdjuster {
  public final long firstSampleTimestampUs;

  public TimestampAdjuster(long firstSampleTimestampUs) {
    this.firstSampleTimestampUs = firstSampleTimestampUs;
  }
}
