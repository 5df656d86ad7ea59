/*
 * Measures how long a fetch waited for its response and how long it spent reading, and counts
 * buffered bytes up to a target; a phase still in progress is measured live.
 */
package app.fetch;

import java.util.concurrent.TimeUnit;

public final class PhaseTimer {
  public final int minimumBytes;
  public long waitStart = -1;
  public long waitMillis;
  public long readStart = -1;
  public long readMillis;
  public int bufferedBytes;

  public PhaseTimer(int minimumBytes) {
    this.minimumBytes = Math.max(1, minimumBytes);
  }

  public static long elapsedMillisSince(long startedNanos) {
    if (startedNanos < 0) return 0;
    long elapsedNanos = Math.max(0, System.nanoTime() - startedNanos);
    if (elapsedNanos == 0) return 0;
    long nanosPerMillisecond = TimeUnit.MILLISECONDS.toNanos(1);
    // Rounds up, so 1,500,001 elapsed nanoseconds count as 2 ms and any positive elapsed time
    // counts as at least 1 ms.
    return (elapsedNanos + nanosPerMillisecond - 1) / nanosPerMillisecond;
  }

  public long readDuration() {
    if (readStart >= 0) return Math.max(readMillis, elapsedMillisSince(readStart));
    return readMillis;
  }

  public long waitDuration() {
    if (waitStart >= 0) return Math.max(waitMillis, elapsedMillisSince(waitStart));
    return waitMillis;
  }

  public boolean isComplete() {
    return bufferedBytes == minimumBytes && readDuration() > 0;
  }
}
