/*
 * Stand-in for media3's androidx.media3.exoplayer.rtsp.RtpPacket, written for this project: only the
 * members the app's code calls (media3 is not served here).
 */
package androidx.media3.exoplayer.rtsp;

public final class RtpPacket {
  public static final int MAX_SEQUENCE_NUMBER = 0xFFFF;

  private RtpPacket() {}

  /** The sequence number after the given one; it wraps at 65535. */
  public static int getNextSequenceNumber(int sequenceNumber) {
    return (sequenceNumber + 1) % (MAX_SEQUENCE_NUMBER + 1);
  }
}
