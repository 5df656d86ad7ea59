/*
 * Stand-in for media3's androidx.media3.exoplayer.rtsp.reader.RtpReaderUtils, written for this
 * project: only the members the app's code calls (media3 is not served here).
 */
package androidx.media3.exoplayer.rtsp.reader;

import androidx.media3.common.util.Util;
import java.math.RoundingMode;

public final class RtpReaderUtils {
  private RtpReaderUtils() {}

  /** The sample time of an RTP timestamp, from the stream's start time and first RTP timestamp. */
  public static long toSampleTimeUs(long startTimeOffsetUs, long rtpTimestamp, long firstReceivedRtpTimestamp,
      int mediaFrequency) {
    return startTimeOffsetUs
        + Util.scaleLargeValue(rtpTimestamp - firstReceivedRtpTimestamp, 1_000_000L, mediaFrequency,
            RoundingMode.DOWN);
  }
}
