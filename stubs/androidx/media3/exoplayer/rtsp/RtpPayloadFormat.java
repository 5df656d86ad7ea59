/*
 * Stand-in for media3's androidx.media3.exoplayer.rtsp.RtpPayloadFormat, written for this project:
 * only the members the app's code reaches (media3 is not served here).
 */
package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.Format;

public final class RtpPayloadFormat {
  public final int rtpPayloadType;
  public final int clockRate;
  public final Format format;

  public RtpPayloadFormat(Format format, int rtpPayloadType, int clockRate) {
    this.format = format;
    this.rtpPayloadType = rtpPayloadType;
    this.clockRate = clockRate;
  }
}
