/*
 * Wraps a media3 DataSource and, for reads from byte zero with no length bound, removes a run of
 * leading bytes in front of an MPEG-TS stream and drops zero padding after its last packet. open
 * resets state and decides whether this applies; the first read scans up to 16 KiB through
 * analyzeHeader and finishScan; later reads go through readStripped, which takes the kept scan
 * bytes and then upstream data via readUpstream, checking 188-byte packets in drainBuffer while
 * stripping lasts. Ranged reads, and content recognised as MP4 boxes, ID3, ADTS or TS at offset
 * zero, pass through unchanged.
 */
package app.fetch;

import androidx.media3.common.ParserException;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import java.io.IOException;
import android.net.Uri;
import android.os.SystemClock;

import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

public final class PrefixStrippingSource implements DataSource {
  private static final int SCAN_LIMIT = 16 * 1024;
  private static final int TS_PACKET_SIZE = 188;
  private static final int PACKETS_TO_CONFIRM = 8;
  private static final int SCAN_CHUNK_SIZE = 4 * 1024;
  private static final int PACKETS_AT_ZERO = 5;
  // Longest zero run read ahead to tell trailing padding from other data.
  private static final int MAX_ZERO_PROBE = 2 * TS_PACKET_SIZE + 1;
  private static final int MAX_BUFFERED_BYTES = 32 * TS_PACKET_SIZE;

  public final byte[] readBuffer = new byte[SCAN_CHUNK_SIZE];
  public final byte[] scanBuffer = new byte[SCAN_LIMIT];
  // Room for a full run of packets plus the longest zero probe.
  public final byte[] drainBuffer = new byte[MAX_BUFFERED_BYTES + MAX_ZERO_PROBE];
  public final DataSource upstream;
  public final CachedSegment segmentInfo;
  public final DiagnosticsLogger logger;

  public int scannedBytes;
  /**
   * Scanned bytes after the removed prefix, handed out by readUpstream before any new upstream
   * data; strippedOffset and strippedLength track what is left.
   */
  public byte[] strippedBytes;
  public int strippedOffset;
  public int strippedLength;
  /**
   * outputOffset and bufferedLength describe checked bytes in drainBuffer still waiting to be
   * returned.
   */
  public int outputOffset;
  public int bufferedLength;
  public boolean fromStart;
  public boolean scanComplete;
  /**
   * True while packets are still being checked after a removed prefix; cleared on the first packet
   * that is neither sync-led nor trailing padding.
   */
  public boolean prefixStripped;
  /**
   * Once set, reads return -1 as soon as drainBuffer is empty.
   */
  public boolean scanFinished;
  public boolean upstreamEnded;
  public long contentLength;
  public long scanStartTime;
  public int prefixStrippedBytes;
  /**
   * Bytes of sync-led packets passed on after the prefix, used to infer the trailing padding size.
   */
  public long tsBytes;

  public PrefixStrippingSource(
      DataSource upstream,
      CachedSegment segmentInfo,
      DiagnosticsLogger logger) {
    this.upstream = upstream;
    this.segmentInfo = segmentInfo;
    this.logger = logger;
  }

  @Override
  public final long open(DataSpec dataSpec)
      throws ParserException, IOException, InterruptedIOException, UnsupportedEncodingException {
    resetState();
    // Only a read from byte zero with no length bound is scanned, because removing bytes makes the
    // final length unknown; that is also why -1 is returned for it.
    fromStart = dataSpec.position == 0 && dataSpec.length == -1;
    scanStartTime = fromStart ? SystemClock.elapsedRealtime() : 0;

    long openedLength = contentLength = upstream.open(dataSpec);
    return fromStart ? -1 : openedLength;
  }

  @Override
  public final int read(byte[] dataBuffer, int offset, int maxReadLength)
      throws ParserException, IOException, InterruptedIOException, UnsupportedEncodingException {
    if (maxReadLength == 0) return 0;
    if (!fromStart) return upstream.read(dataBuffer, offset, maxReadLength);

    if (!scanComplete) {
      while (!scanComplete) {
        // The scan stops at 16 KiB; reaching that without a decision passes everything through
        // unchanged.
        int remaining = SCAN_LIMIT - scannedBytes;
        if (remaining <= 0) {
          finishScan(0, "scan_limit_passthrough");
          break;
        }

        int bytesRead = upstream.read(
            readBuffer, 0, Math.min(readBuffer.length, remaining));
        if (bytesRead == -1) {
          upstreamEnded = true;
          // An empty body ends at once; otherwise the partial scan is judged with endOfInput set,
          // which forces a final decision.
          if (scannedBytes == 0) return -1;
          M.f_2 result = analyzeHeader(true);
          finishScan(result.b, (String) result.c);
          break;
        }

        System.arraycopy(readBuffer, 0, scanBuffer, scannedBytes, bytesRead);
        scannedBytes += bytesRead;

        // Judged again after each chunk of up to 4 KiB so a clear format can end the scan early.
        M.f_2 result = analyzeHeader(false);
        if (result.a) {
          finishScan(result.b, (String) result.c);
        }
      }
    }

    return readStripped(dataBuffer, offset, maxReadLength);
  }

  @Override
  public final Uri getUri() { return upstream.getUri(); }

  @Override
  public final Map getResponseHeaders() {
    Map headers = upstream.getResponseHeaders();
    return headers == null ? Collections.emptyMap() : headers;
  }

  @Override
  public final void addTransferListener(TransferListener transferListener) {
    upstream.addTransferListener(transferListener);
  }

  @Override
  public final void close() {
    resetState();
    upstream.close();
  }

  public final M.f_2 analyzeHeader(boolean endOfInput) {
    if (scannedBytes <= 0) return new M.f_2(0, "not_ready", false);

    // TS at offset zero: the five 188-byte slots at 0 through 752 must all hold the sync byte, so
    // this needs at least 753 scanned bytes.
    P.i_2 tsScan = scanTsPackets(scannedBytes, scanBuffer, 0, PACKETS_AT_ZERO);
    if (tsScan.c >= PACKETS_AT_ZERO && tsScan.b == tsScan.c) {
      return new M.f_2(0, "ts_at_zero", true);
    }

    // Bytes 4 to 7 hold the ISO BMFF box type after the 4-byte size, so data opening with one of
    // these boxes is left alone.
    if (scannedBytes >= 8
        && (matchesBoxType("ftyp", scanBuffer)
            || matchesBoxType("styp", scanBuffer)
            || matchesBoxType("moof", scanBuffer)
            || matchesBoxType("sidx", scanBuffer)
            || matchesBoxType("emsg", scanBuffer))) {
      return new M.f_2(0, "known_media_passthrough", true);
    }
    // ID3 tag
    if (scannedBytes >= 3 && scanBuffer[0] == 'I' && scanBuffer[1] == 'D' && scanBuffer[2] == '3') {
      return new M.f_2(0, "known_media_passthrough", true);
    }
    // ADTS frame header
    if (scannedBytes >= 2 && (scanBuffer[0] & 0xFF) == 0xFF && (scanBuffer[1] & 0xF6) == 0xF0) {
      // Reached when the first byte is 0xFF and the 0xF6 mask leaves 0xF0 on the second, the ADTS
      // sync bits with both layer bits zero.
      return new M.f_2(0, "known_media_passthrough", true);
    }

    // The search for a shifted TS start waits for 2 KiB, the scan limit or end of input, since
    // each candidate needs eight packet slots, 1,317 bytes from its offset.
    if (scannedBytes >= 2048 || scannedBytes >= SCAN_LIMIT || endOfInput) {
      int effectiveScanLimit = Math.min(scannedBytes, SCAN_LIMIT);
      P.i_2 bestScan = new P.i_2(-1, 0, 0);
      // Every offset is tried; among those with all eight slots checked, the one with the most
      // sync hits is kept, and on a tie the first such offset stays.
      for (int offset = 0; offset < effectiveScanLimit; offset++) {
        P.i_2 scan = scanTsPackets(scannedBytes, scanBuffer, offset, PACKETS_TO_CONFIRM);
        if (scan.c >= PACKETS_TO_CONFIRM
            && (scan.b > bestScan.b
                || (scan.b == bestScan.b && scan.c > bestScan.c)
                || (scan.b == bestScan.b && scan.c == bestScan.c && bestScan.a < 0))) {
          bestScan = scan;
        }
      }

      // A prefix is removed only when the winner starts past zero and all eight slots hold 0x47;
      // for example 100 stray bytes before clean TS give a 100-byte strip.
      if (bestScan.a > 0
          && bestScan.c >= PACKETS_TO_CONFIRM
          && bestScan.b == bestScan.c) {
        return new M.f_2(bestScan.a, "stripped_ts_prefix", true);
      }
    }

    // With room left and more input possible, the caller reads another chunk.
    if (scannedBytes < SCAN_LIMIT && !endOfInput) {
      return new M.f_2(0, "not_ready", false);
    }
    return new M.f_2(0, "unknown_passthrough", true);
  }

  public final void finishScan(int prefixLength, String reason) {
    scanComplete = true;
    prefixStrippedBytes = Math.max(0, Math.min(prefixLength, scannedBytes));
    prefixStripped = prefixStrippedBytes > 0;

    int remaining = scannedBytes - prefixStrippedBytes;
    // Nothing is kept when the prefix covers the whole scan, and strippedBytes then stays null.
    if (remaining > 0) {
      strippedBytes = new byte[remaining];
      System.arraycopy(scanBuffer, prefixStrippedBytes, strippedBytes, 0, remaining);
      strippedOffset = 0;
      strippedLength = remaining;
    }

    // Scan time is measured only for from-start opens; otherwise it logs as 0.
    long scanMs = scanStartTime > 0 ? SystemClock.elapsedRealtime() - scanStartTime : 0;
    long mediaSeq = prefixStrippedBytes > 0 ? segmentInfo.mediaSequence : segmentInfo.mediaSequence;
    logger.logRedacted("scanned=" + scannedBytes
        + " prefixStrippedBytes=" + prefixStrippedBytes
        + " scanMs=" + scanMs
        + " mediaSequence=" + segmentInfo.mediaSequence
        + " segmentIndex=" + segmentInfo.segmentIndex
        + " reason=" + reason);
  }

  /**
   * Copies up to maxReadLength of the pending drainBuffer bytes and rewinds outputOffset to 0 once
   * all are handed out; returns 0 when none are pending.
   */
  public final int drainPending(int targetOffset, byte[] buffer, int maxReadLength) {
    if (bufferedLength <= 0) return 0;
    int bytesToRead = Math.min(maxReadLength, bufferedLength);
    System.arraycopy(drainBuffer, outputOffset, buffer, targetOffset, bytesToRead);
    outputOffset += bytesToRead;
    bufferedLength -= bytesToRead;
    if (bufferedLength == 0) outputOffset = 0;
    return bytesToRead;
  }

  public final void finishTsStream(int confirmedZeroBytes) {
    scanFinished = true;
    // Confirmed zeros count as padding only once upstream has ended; otherwise the size is unknown
    // (-1) unless the length check below applies.
    long trailingPadding = upstreamEnded ? (long) confirmedZeroBytes : -1L;
    if (contentLength != -1L) {
      long actualContent = contentLength - prefixStrippedBytes;
      long tsContent = tsBytes;
      long inferred = actualContent - tsContent;
      // With a known length, the uncovered remainder wins when it is at least the confirmed zeros:
      // 100,000 minus a 100-byte prefix minus 99,452 TS bytes gives 448 over 377 confirmed. The
      // value is only logged.
      if (inferred >= confirmedZeroBytes) {
        trailingPadding = inferred;
      }
    }
    long mediaSeq = segmentInfo.mediaSequence;
    logger.logRedacted("trailingPaddingBytes=" + trailingPadding
        + " confirmedZeroBytes=" + confirmedZeroBytes
        + " tsBytes=" + tsBytes
        + " prefixStrippedBytes=" + prefixStrippedBytes
        + " mediaSequence=" + mediaSeq
        + " segmentIndex=" + segmentInfo.segmentIndex);
  }


  public final int readStripped(byte[] dataBuffer, int offset, int maxReadLength)
      throws ParserException, IOException, InterruptedIOException, UnsupportedEncodingException {
    // Checked bytes left from an earlier call go out first, even after the end has been found, so
    // nothing before the padding is lost.
    int drained = drainPending(offset, dataBuffer, maxReadLength);
    if (drained > 0) return drained;

    if (scanFinished) return -1;

    // Without a removed prefix, or once checking has stopped, bytes flow through readUpstream
    // unchanged.
    if (!prefixStripped) {
      return readUpstream(offset, dataBuffer, maxReadLength);
    }

    outputOffset = 0;
    bufferedLength = 0;
    while (prefixStripped && !scanFinished) {
      // At most 32 packets, 6,016 bytes, are checked per call before returning.
      if (bufferedLength >= MAX_BUFFERED_BYTES) break;

      int packetOffset = bufferedLength;
      int totalRead = 0;
      // Fills one 188-byte slot; readUpstream feeds the kept scan bytes first, so those are
      // checked as well.
      while (totalRead < TS_PACKET_SIZE) {
        int bytesRead = readUpstream(
            packetOffset + totalRead, drainBuffer, TS_PACKET_SIZE - totalRead);
        if (bytesRead == -1) break;
        if (bytesRead > 0) totalRead += bytesRead;
      }

      // No bytes at all means upstream ended on a packet boundary.
      if (totalRead == 0) {
        scanFinished = true;
        break;
      }

      if (totalRead < TS_PACKET_SIZE) {
        // A short final piece of all zeros is padding and dropped; anything else is kept and
        // checking stops.
        if (allZero(packetOffset, drainBuffer, totalRead)) {
          finishTsStream(totalRead);
        } else {
          bufferedLength += totalRead;
          prefixStripped = false;
          long mediaSeq = segmentInfo.mediaSequence;
        }
        break;
      }

      // 0x47 is the TS sync byte; such packets are passed on and counted.
      if (drainBuffer[packetOffset] == 0x47) {
        bufferedLength += TS_PACKET_SIZE;
        tsBytes += TS_PACKET_SIZE;
      } else {
        if (allZero(packetOffset, drainBuffer, TS_PACKET_SIZE)) {
          // Zero-filled packet: read ahead to see whether only padding follows.
          int zeroCount = TS_PACKET_SIZE;
          // Keeps reading until 377 zero bytes in total, the end of upstream, or a non-zero byte.
          while (zeroCount < MAX_ZERO_PROBE) {
            int nextOffset = packetOffset + zeroCount;
            int fillRead = 0;
            int remainingToRead = MAX_ZERO_PROBE - zeroCount;
            while (fillRead < remainingToRead) {
              int bytesRead = readUpstream(
                  nextOffset + fillRead, drainBuffer, remainingToRead - fillRead);
              if (bytesRead == -1) break;
              if (bytesRead > 0) fillRead += bytesRead;
            }
            zeroCount += fillRead;
            if (fillRead == 0 || !allZero(packetOffset, drainBuffer, zeroCount)) break;
          }
          // Dropped as padding when the zeros run to end of input or fill the whole probe; for
          // example 377 straight zeros finish the stream.
          if (allZero(packetOffset, drainBuffer, zeroCount)
              && (upstreamEnded || zeroCount >= MAX_ZERO_PROBE)) {
            finishTsStream(zeroCount);
            break;
          }
          // Zeros followed by other data are kept as content and checking stops.
          bufferedLength += zeroCount;
          prefixStripped = false;
          long mediaSeq = segmentInfo.mediaSequence;
          break;
        }
        // A non-zero packet without the sync byte is kept as is and checking stops.
        bufferedLength += TS_PACKET_SIZE;
        prefixStripped = false;
        long mediaSeq = segmentInfo.mediaSequence;
        break;
      }
    }

    drained = drainPending(offset, dataBuffer, maxReadLength);
    if (drained > 0) return drained;
    if (scanFinished) return -1;
    // Fall through: non-TS content stays as raw pass-through.
    return readUpstream(offset, dataBuffer, maxReadLength);
  }

  public final int readUpstream(int offset, byte[] dataBuffer, int maxReadLength)
      throws ParserException, IOException, InterruptedIOException, UnsupportedEncodingException {
    int strippedReadBytes = 0;
    // Kept scan bytes are returned on their own, never mixed with fresh upstream data in the same
    // call.
    if (strippedBytes != null && strippedLength > 0) {
      strippedReadBytes = Math.min(maxReadLength, strippedLength);
      System.arraycopy(strippedBytes, strippedOffset, dataBuffer, offset, strippedReadBytes);
      strippedOffset += strippedReadBytes;
      strippedLength -= strippedReadBytes;
      if (strippedLength == 0) {
        strippedBytes = null;
        strippedOffset = 0;
      }
    }

    if (strippedReadBytes > 0) return strippedReadBytes;
    // After upstream has signalled its end it is not read again.
    if (upstreamEnded) return -1;

    int bytesRead = upstream.read(dataBuffer, offset, maxReadLength);
    if (bytesRead == -1) upstreamEnded = true;
    return bytesRead;
  }

  /**
   * Compares the type's characters with bytes 4 onward; the bound is the array length, so callers
   * must make sure those bytes were actually read.
   */
  public static boolean matchesBoxType(String boxType, byte[] buffer) {
    if (boxType.length() + 4 > buffer.length) return false;
    for (int i = 0; i < boxType.length(); i++) {
      if (buffer[4 + i] != boxType.charAt(i)) return false;
    }
    return true;
  }

  /**
   * True for a zero length.
   */
  public static boolean allZero(int offset, byte[] buffer, int length) {
    for (int i = offset; i < offset + length; i++) {
      if (buffer[i] != 0) return false;
    }
    return true;
  }

  // Counts packets that start with the TS sync byte, stepping 188 bytes from startOffset.
  public static P.i_2 scanTsPackets(int length, byte[] buffer, int startOffset, int maxPackets) {
    if (startOffset < 0 || startOffset >= length) return new P.i_2(startOffset, 0, 0);

    int syncCount = 0;
    int checked = 0;
    // Only slots starting before length count, up to maxPackets; for example length 700 from
    // offset 0 with five wanted checks just 0, 188, 376 and 564.
    for (int pos = startOffset; pos < length; pos += TS_PACKET_SIZE) {
      checked++;
      if (buffer[pos] == 0x47) syncCount++;
      if (checked >= maxPackets) break;
    }
    return new P.i_2(startOffset, syncCount, checked);
  }

  /**
   * Restores per-open state; open and close both call it so a reused instance starts fresh.
   */
  public final void resetState() {
    scannedBytes = 0;
    strippedBytes = null;
    strippedOffset = 0;
    strippedLength = 0;
    outputOffset = 0;
    bufferedLength = 0;
    fromStart = false;
    scanComplete = false;
    prefixStripped = false;
    scanFinished = false;
    upstreamEnded = false;
    contentLength = -1L;
    prefixStrippedBytes = 0;
    tsBytes = 0;
  }
}
