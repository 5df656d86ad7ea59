/*
 * An Okio forwarding source that counts the bytes read through it and computes a throughput figure
 * since the last report. It reports roughly once a second while data is flowing, and once more at
 * end of stream, on a read error or on close. The finished flag makes sure that this final report
 * happens only once, whichever of the three comes first. maxStallMillis holds the longest single
 * read since the last report and is reset by each report.
 */
package app.fetch;

import app.log.ErrorLog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;

public final class ThroughputSource extends ForwardingSource {
  public ThroughputSource(final BufferedSource delegate, final String timingLabel) {
    super(delegate);
  }

  /**
   * Computes bytes since the last report times 8 divided by the elapsed milliseconds, with a
   * minimum of 1. For example, 125000 bytes over 1000 ms gives 1000. It then moves the report
   * baseline to the current count and time.
   */
  public final void reportThroughput() {
    final long now = System.nanoTime();
    final long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(now - lastReadNanos);
    final long bytesSinceLastReport = totalBytes - bytesAtLastReport;
    final long throughputBps = bytesSinceLastReport * 8L / Math.max(1L, elapsedMillis);
    NodeTimingInterceptor.elapsedMillis(startNanos);
    ErrorLog.check();
    bytesAtLastReport = totalBytes;
    lastReadNanos = now;
    maxStallMillis = 0L;
  }

  @Override
  public final void close() throws IOException {
    try {
      // The report runs in finally, so it happens even if closing the delegate throws.
      super.close();
    } finally {
      if (!finished) {
        finished = true;
        reportThroughput();
      }
    }
  }

  @Override
  public final long read(final Buffer sink, final long byteCount) throws IOException {
    final long startTime = System.nanoTime();
    try {
      // Always asks the delegate for a full 8192-byte segment.
      final long bytesRead = delegate().read(sink, 8192L);
      // Records how long this read blocked, successful or not, so that the slowest read since the
      // last report is kept.
      maxStallMillis = Math.max(maxStallMillis, NodeTimingInterceptor.elapsedMillis(startTime));
      if (bytesRead == -1L) {
        if (!finished) {
          finished = true;
          reportThroughput();
        }
        return bytesRead;
      }
      totalBytes += bytesRead;
      // lastReadNanos only moves on a report, so this checks the time since the last report, not
      // since the previous read.
      if (NodeTimingInterceptor.elapsedMillis(lastReadNanos) >= 1_000L) {
        reportThroughput();
      }
      return bytesRead;
    } catch (final IOException error) {
      maxStallMillis = Math.max(maxStallMillis, NodeTimingInterceptor.elapsedMillis(startTime));
      if (!finished) {
        finished = true;
        reportThroughput();
      }
      throw error;
    }
  }

  public final long startNanos = System.nanoTime();
  public long lastReadNanos = startNanos;
  public long bytesAtLastReport = 0L;
  public long totalBytes = 0L;
  public long maxStallMillis = 0L;
  public boolean finished = false;
}
