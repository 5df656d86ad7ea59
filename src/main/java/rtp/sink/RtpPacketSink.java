/*
 * Reads an RTP stream and passes each payload through unchanged. createTracks opens an audio track
 * (type 1 is C.TRACK_TYPE_AUDIO) and sets its format from the payload format. consume then writes
 * each packet's payload as one sample, timed from its RTP timestamp. createTracks must run before
 * consume. seek and onReceivingFirstPacket set the offsets that sample times are computed against.
 */
package rtp.sink;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.rtsp.RtpPacket;
import androidx.media3.exoplayer.rtsp.RtpPayloadFormat;
import androidx.media3.exoplayer.rtsp.reader.RtpPayloadReader;
import androidx.media3.exoplayer.rtsp.reader.RtpReaderUtils;

import java.util.Locale;

import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.TrackOutput;

public final class RtpPacketSink implements RtpPayloadReader {
    public final RtpPayloadFormat rtpConfig;
    public int lastSequenceNumber;
    public long seekOffset;
    public TrackOutput trackOutput;
    public long timestampOffset;

    public RtpPacketSink(RtpPayloadFormat rtpConfig) {
        this.rtpConfig = rtpConfig;
        // Long.MIN_VALUE + 1, which is media3's C.TIME_UNSET, until the first packet or a seek
        // supplies an offset.
        this.timestampOffset = -9223372036854775807L;
        this.seekOffset = 0L;
        this.lastSequenceNumber = -1;
    }

    @Override
    public final void seek(long timestampOffsetUs, long seekOffsetUs) {
        this.timestampOffset = timestampOffsetUs;
        this.seekOffset = seekOffsetUs;
    }

    @Override
    public final void consume(ParsableByteArray rtpPayload, long rtpTimestamp, int sequenceNumber, boolean rtpMarker) {
        // Throws NullPointerException if createTracks() has not yet set trackOutput.
        this.trackOutput.getClass();
        // -1 means no packet seen yet, so the first packet is never checked; the expected number
        // wraps the 16-bit counter, so 65535 is followed by 0.
        if (this.lastSequenceNumber != -1) {
            int expectedSequenceNumber = RtpPacket.getNextSequenceNumber(this.lastSequenceNumber);
            if (sequenceNumber != expectedSequenceNumber) {
                String unused = Util.DEVICE;
                Locale locale = Locale.US;
                StringBuilder sb = new StringBuilder("Received RTP packet with unexpected sequence number. Expected: ");
                sb.append(expectedSequenceNumber);
                sb.append("; received: ");
                sb.append(sequenceNumber);
                sb.append(".");
                // A gap is only logged; the packet is still written.
                Log.w("RtpPcmReader", sb.toString());
            }
        }
        long sampleTimeUs = RtpReaderUtils.toSampleTimeUs(this.seekOffset, rtpTimestamp, this.timestampOffset, this.rtpConfig.clockRate);
        int lengthToWrite = rtpPayload.bytesLeft();
        this.trackOutput.sampleData(rtpPayload, lengthToWrite);
        // Flag 1 is C.BUFFER_FLAG_KEY_FRAME, so every packet becomes a key-frame sample of the
        // whole payload, with offset 0 placing it right after the data just written.
        this.trackOutput.sampleMetadata(sampleTimeUs, 1, lengthToWrite, 0, null);
        this.lastSequenceNumber = sequenceNumber;
    }

    @Override
    public final void onReceivingFirstPacket(long timestampOffsetUs, int sequenceNumber) {
        this.timestampOffset = timestampOffsetUs;
    }

    @Override
    public final void createTracks(ExtractorOutput extractorOutput, int trackId) {
        TrackOutput output = extractorOutput.track(trackId, 1);
        this.trackOutput = output;
        output.format(this.rtpConfig.format);
    }
}
