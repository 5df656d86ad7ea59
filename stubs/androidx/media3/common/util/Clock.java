/*
 * Stand-in for media3's androidx.media3.common.util.Clock, written for this project: only the
 * members the app's code and the stand-in use (media3 is not served here).
 */
package androidx.media3.common.util;

import android.os.SystemClock;

public interface Clock {
  Clock DEFAULT = new Clock() {
    @Override
    public long currentTimeMillis() {
      return System.currentTimeMillis();
    }

    @Override
    public long elapsedRealtime() {
      return SystemClock.elapsedRealtime();
    }

    @Override
    public long uptimeMillis() {
      return SystemClock.uptimeMillis();
    }

    @Override
    public long nanoTime() {
      return System.nanoTime();
    }
  };

  long currentTimeMillis();

  long elapsedRealtime();

  long uptimeMillis();

  long nanoTime();
}
