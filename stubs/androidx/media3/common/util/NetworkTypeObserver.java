/*
 * Stand-in for media3's androidx.media3.common.util.NetworkTypeObserver, written for this project:
 * only the members the app's code reaches (media3 is not served here). The app's code runs its
 * connectivity work on the observer's background executor.
 */
package androidx.media3.common.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class NetworkTypeObserver {
  public final Executor backgroundExecutor;

  public NetworkTypeObserver() {
    this.backgroundExecutor = Executors.newSingleThreadExecutor(
        runnable -> new Thread(runnable, "ExoPlayer:NetworkTypeObserver"));
  }
}
