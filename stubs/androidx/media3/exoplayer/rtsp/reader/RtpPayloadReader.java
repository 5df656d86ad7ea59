/*
 * Stand-in for media3's androidx.media3.exoplayer.rtsp.reader.RtpPayloadReader, written for this
 * project: only the members the app's code implements (media3 is not served here; the stand-in
 * player reads no RTP).
 */
package androidx.media3.exoplayer.rtsp.reader;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.ExtractorOutput;

public interface RtpPayloadReader {
  void createTracks(ExtractorOutput extractorOutput, int trackId);

  void onReceivingFirstPacket(long timestamp, int sequenceNumber);

  void consume(ParsableByteArray data, long timestamp, int sequenceNumber, boolean rtpMarker);

  void seek(long nextRtpTimestamp, long timeUs);
}
