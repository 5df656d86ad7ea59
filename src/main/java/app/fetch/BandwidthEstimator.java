/*
 * Keeps a bitrate estimate and the latest published buffering snapshot, and decides whether that
 * snapshot is recent and tight enough for a caller to use. release and reportLength run under the
 * object's lock; findUsableSnapshot does not, and reads the volatile snapshot once into a local
 * instead. After release, each method becomes a no-op or returns null.
 */
package app.fetch;

import app.log.ErrorLog;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class BandwidthEstimator {
  public static final AtomicInteger instanceCounter = new AtomicInteger(0);
  public static final long maxSampleAgeNanos = TimeUnit.MILLISECONDS.toNanos(1500);

  public boolean initialized;
  public long lastUpdate;
  public long startTime;
  public long elapsedTime;
  public long bytesTransferred;
  public long lastSample;
  public double smoothedBitrate;
  public double bitrateEstimate;
  public boolean hasBitrate;
  public volatile boolean released;
  /**
   * Playback demand trend, written under this object's lock by PlaybackStatsUpdater when it
   * publishes a snapshot.
   */
  public long lastSampleNanos;
  public boolean lastActive;
  public double lastSpeed;
  public long lastPositionMs;
  public long trendStartNanos;
  public long trendBufferMs;
  public boolean bufferDraining;
  public long lastLogNanos;
  public volatile BufferingSnapshot snapshot;

  public final synchronized void release() {
    if (released) return;
    released = true;
    snapshot = null;
    bitrateEstimate = 0;
    ErrorLog.trace();
  }

  public final synchronized void reportLength(long bytes, long durationUs) {
    if (released) return;
    if (bytes > 0 && durationUs > 0) {
      // Bits per second: for example 1,000,000 bytes over 2,000,000 µs gives 4,000,000.
      bitrateEstimate = bytes * 8_000_000.0 / durationUs;
    }
  }

  public final BufferingSnapshot findUsableSnapshot(double requiredBps) {
    long now = System.nanoTime();
    BufferingSnapshot s = snapshot;
    if (released || s == null || !s.ready || !s.reliable) return null;
    if (now - s.timestampNanos > maxSampleAgeNanos) return null;
    // The caller's rate must be below 90% of the snapshot's: against 1,000,000 bps, 800,000 passes
    // and 900,000 is rejected.
    if (requiredBps <= 0 || s.requiredBps <= 0 || requiredBps >= s.requiredBps * 0.9) return null;

    boolean hasAhead = s.bufferedPlayMs <= 12000L;
    boolean hasWarn = s.bufferedPlayMs <= 3000L;
    // Usable when demand is falling with at most 12 s buffered, or while buffering with at most 3
    // s buffered.
    return (s.falling && hasAhead) || (s.buffering && hasWarn) ? s : null;
  }
}
