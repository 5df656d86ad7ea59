/*
 * Stand-in for media3's androidx.media3.common.util.WakeLockManager, written for this project: only
 * the members the app's code reaches (media3 is not served here). The app's code holds the body of
 * the forced wake lock release, so the internal manager and its lock, private in media3, are public
 * here. No wake lock is taken.
 */
package androidx.media3.common.util;

import android.content.Context;
import android.os.PowerManager;
import androidx.annotation.Nullable;

public final class WakeLockManager {

  /** Holds the wake lock; media3 takes and releases it on the wake lock thread. */
  public static final class WakeLockManagerInternal {
    private final Context applicationContext;
    @Nullable public PowerManager.WakeLock wakeLock;

    public WakeLockManagerInternal(Context applicationContext) {
      this.applicationContext = applicationContext;
    }
  }

  public final WakeLockManagerInternal wakeLockManagerInternal;

  public WakeLockManager(Context context) {
    this.wakeLockManagerInternal = new WakeLockManagerInternal(context.getApplicationContext());
  }
}
