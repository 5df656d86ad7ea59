package rtp.sink;

import O.s_2;

import java.util.Locale;

import q0.G_2;
import q0.q;

public final class RtpPacketSink implements i_2 {
    public final e0.k rtpConfig;
    public int lastSequenceNumber;
    public long seekOffset;
    public G_2 trackOutput;
    public long timestampOffset;

    public RtpPacketSink(e0.k rtpConfig) {
        this.rtpConfig = rtpConfig;
        // Starts at Long.MIN_VALUE + 1 until a() or c() sets it; S() receives whatever value is
        // current.
        this.timestampOffset = -9223372036854775807L;
        this.seekOffset = 0L;
        // -1 means no packet seen yet, so the first packet skips the sequence check.
        this.lastSequenceNumber = -1;
    }

    @Override
    public final void a(long timestampOffsetUs, long seekOffsetUs) {
        this.timestampOffset = timestampOffsetUs;
        this.seekOffset = seekOffsetUs;
    }

    @Override
    public final void b(s_2 rtpPayload, long rtpTimestamp, int sequenceNumber, boolean rtpMarker) {
        // Throws NullPointerException if d() has not yet set trackOutput.
        this.trackOutput.getClass();
        if (this.lastSequenceNumber != -1) {
            int expectedSequenceNumber = e0.i_2.a(this.lastSequenceNumber);
            // A gap is only logged; the packet is still written and its number becomes the new
            // baseline.
            if (sequenceNumber != expectedSequenceNumber) {
                String unused = O.G_2.a;
                Locale locale = Locale.US;
                StringBuilder sb = new StringBuilder("Received RTP packet with unexpected sequence number. Expected: ");
                sb.append(expectedSequenceNumber);
                sb.append("; received: ");
                sb.append(sequenceNumber);
                sb.append(".");
                O.a_2.s(sb.toString());
            }
        }
        long sampleTimeUs = W2.l_2.S(this.seekOffset, rtpTimestamp, this.timestampOffset, this.rtpConfig.b);
        int lengthToWrite = rtpPayload.a();
        this.trackOutput.g(lengthToWrite, rtpPayload);
        // Each packet becomes one sample covering its whole payload.
        this.trackOutput.a(sampleTimeUs, 1, lengthToWrite, 0, null);
        this.lastSequenceNumber = sequenceNumber;
    }

    @Override
    public final void c(long timestampOffsetUs) {
        this.timestampOffset = timestampOffsetUs;
    }

    @Override
    public final void d(q extractorOutput, int trackId) {
        G_2 output = extractorOutput.G(trackId, 1);
        this.trackOutput = output;
        output.c(this.rtpConfig.c);
    }
}
