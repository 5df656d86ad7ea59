/*
 * Immutable record of playback buffering state at one instant, read by
 * BandwidthEstimator.findUsableSnapshot to check its age, readiness, required rate and buffered
 * play time.
 */
package app.fetch;

public final class BufferingSnapshot {
  /**
   * The estimator subtracts this from System.nanoTime(), so it has to come from the same clock.
   */
  public final long timestampNanos;
  public final boolean ready;
  public final boolean buffering;
  public final long bufferedPlayMs;
  public final double requiredBps;
  public final double speed;
  public final boolean falling;
  public final boolean reliable;

  public BufferingSnapshot(
      long timestampNanos,
      boolean ready,
      boolean buffering,
      long bufferedPlayMs,
      double requiredBps,
      double speed,
      boolean falling,
      boolean reliable) {
    this.timestampNanos = timestampNanos;
    this.ready = ready;
    this.buffering = buffering;
    this.bufferedPlayMs = bufferedPlayMs;
    this.requiredBps = requiredBps;
    this.speed = speed;
    this.falling = falling;
    this.reliable = reliable;
  }

  /**
   * requiredBps is truncated to a whole number for the log line.
   */
  public final String describe() {
    return " requiredBps="
        + (long) requiredBps
        + " speed="
        + speed
        + " bufferedPlayMs="
        + bufferedPlayMs
        + " falling="
        + falling
        + " buffering="
        + buffering;
  }
}
