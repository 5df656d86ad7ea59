/*
 * Stand-in for media3's androidx.media3.common.util.NetworkTypeObserver, written for this project:
 * only the members the app's code reaches (media3 is not served here). The app's code runs its
 * connectivity work on the observer's background executor, so updateNetworkType and the API 31
 * display-info callback, private in media3, are public here. No listener is kept: an update only
 * stores the type.
 */
package androidx.media3.common.util;

import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import androidx.media3.common.C;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class NetworkTypeObserver {

  /** A listener for network type changes. */
  public interface Listener {
    void onNetworkTypeChanged(int networkType);
  }

  /**
   * A registered listener, held weakly. An inner class in media3; static here, with the observer it
   * belongs to in {@code observer}, because the app's code reads both.
   */
  public static final class ListenerHolder {
    public final WeakReference<Listener> listener;
    public final NetworkTypeObserver observer;

    public ListenerHolder(NetworkTypeObserver observer, Listener listener) {
      this.observer = observer;
      this.listener = new WeakReference<>(listener);
    }
  }

  /** API 31 helpers. */
  public static final class Api31 {

    /** Tells 5G-NSA apart from 4G from the display info reported once after registration. */
    public static final class DisplayInfoCallback extends TelephonyCallback
        implements TelephonyCallback.DisplayInfoListener {
      private final NetworkTypeObserver instance;

      public DisplayInfoCallback(NetworkTypeObserver instance) {
        this.instance = instance;
      }

      @Override
      public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
        int overrideNetworkType = telephonyDisplayInfo.getOverrideNetworkType();
        boolean is5gNsa = overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA
            || overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE
            || overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED;
        instance.updateNetworkType(is5gNsa ? C.NETWORK_TYPE_5G_NSA : C.NETWORK_TYPE_4G);
      }
    }
  }

  public final Executor backgroundExecutor;
  private final Object networkTypeLock = new Object();
  private int networkType;

  public NetworkTypeObserver() {
    this.backgroundExecutor = Executors.newSingleThreadExecutor(
        runnable -> new Thread(runnable, "ExoPlayer:NetworkTypeObserver"));
  }

  public int getNetworkType() {
    synchronized (networkTypeLock) {
      return networkType;
    }
  }

  public void updateNetworkType(int networkType) {
    synchronized (networkTypeLock) {
      this.networkType = networkType;
    }
  }
}
