/*
 * Stand-in for media3's androidx.media3.common.util.WifiLockManager, written for this project: only
 * the members the app's code reaches (media3 is not served here). The app's code holds the body of
 * the forced wifi lock release, so the internal manager and its lock, private in media3, are public
 * here. No wifi lock is taken.
 */
package androidx.media3.common.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import androidx.annotation.Nullable;

public final class WifiLockManager {

  /** Holds the wifi lock; media3 takes and releases it on the wifi lock thread. */
  public static final class WifiLockManagerInternal {
    private final Context applicationContext;
    @Nullable public WifiManager.WifiLock wifiLock;

    public WifiLockManagerInternal(Context applicationContext) {
      this.applicationContext = applicationContext;
    }
  }

  public final WifiLockManagerInternal wifiLockManagerInternal;

  public WifiLockManager(Context context) {
    this.wifiLockManagerInternal = new WifiLockManagerInternal(context.getApplicationContext());
  }
}
