/*
 * Stand-in for media3's androidx.media3.exoplayer.upstream.DefaultBandwidthMeter, written for this
 * project: only the members the app's code calls, and the fields it reaches into are public
 * (media3 is not served here). It estimates the bitrate from the transfers it is told of: a
 * weighted sliding median of the samples, each closed after 2 s or 512 KiB.
 */
package androidx.media3.exoplayer.upstream;

import android.content.Context;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.media3.common.util.Clock;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike media3, this registers no network-type observer, so changing networks never resets the
 * estimate or updates networkType.
 */
public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {
  public static final long DEFAULT_INITIAL_BITRATE_ESTIMATE = 1_000_000;
  public static final int DEFAULT_SLIDING_WINDOW_MAX_WEIGHT = 2000;
  private static final int ELAPSED_MILLIS_FOR_ESTIMATE = 2000;
  private static final int BYTES_TRANSFERRED_FOR_ESTIMATE = 512 * 1024;

  @Nullable private static DefaultBandwidthMeter singletonInstance;

  /** Told of each closed sample (elapsed ms, bytes, bitrate estimate). */
  public interface EventListener {
    void onBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate);
  }

  @Nullable public final Context context;
  public final long initialBitrateEstimate;
  public final Clock clock;
  public final boolean resetOnNetworkTypeChange;
  public final SlidingPercentile slidingPercentile;
  public final CopyOnWriteArrayList<EventListener> eventListeners = new CopyOnWriteArrayList<>();
  public int streamCount;
  public long sampleStartTimeMs;
  public long sampleBytesTransferred;
  public long totalElapsedTimeMs;
  public long totalBytesTransferred;
  public long bitrateEstimate;
  public long lastReportedBitrateEstimate;
  public int networkType;
  @Nullable public String countryCode;

  public static synchronized DefaultBandwidthMeter getSingletonInstance(Context context) {
    if (singletonInstance == null) {
      // The start estimate is fixed at 1,000,000 bit/s here, while media3's builder picks it from
      // the device's country and network type.
      singletonInstance = new DefaultBandwidthMeter(context.getApplicationContext(), DEFAULT_INITIAL_BITRATE_ESTIMATE,
          DEFAULT_SLIDING_WINDOW_MAX_WEIGHT, Clock.DEFAULT, true);
    }
    return singletonInstance;
  }

  public DefaultBandwidthMeter(@Nullable Context context, long initialBitrateEstimate, int maxWeight, Clock clock,
      boolean resetOnNetworkTypeChange) {
    this.context = context;
    this.initialBitrateEstimate = initialBitrateEstimate;
    this.clock = clock;
    this.resetOnNetworkTypeChange = resetOnNetworkTypeChange;
    this.slidingPercentile = new SlidingPercentile(maxWeight);
    this.bitrateEstimate = initialBitrateEstimate;
  }

  @Override
  public synchronized long getBitrateEstimate() {
    return bitrateEstimate;
  }

  @Override
  public TransferListener getTransferListener() {
    return this;
  }

  /**
   * The handler is ignored, so listeners run on the thread that ends the transfer; media3 posts
   * each call to the given handler.
   */
  public void addEventListener(Handler unusedHandler, EventListener eventListener) {
    eventListeners.add(eventListener);
  }

  public void removeEventListener(EventListener eventListener) {
    eventListeners.remove(eventListener);
  }

  /** The initial estimate for a network type (one figure for all types here). */
  public long getInitialBitrateEstimateForNetworkType(int networkType) {
    return initialBitrateEstimate;
  }

  @Override
  public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {}

  @Override
  public synchronized void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    if (!isTransferAtFullNetworkSpeed(dataSpec, isNetwork)) {
      return;
    }
    if (streamCount == 0) {
      sampleStartTimeMs = clock.elapsedRealtime();
    }
    streamCount++;
  }

  @Override
  public synchronized void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork,
      int bytesTransferred) {
    if (!isTransferAtFullNetworkSpeed(dataSpec, isNetwork)) {
      return;
    }
    sampleBytesTransferred += bytesTransferred;
  }

  @Override
  public synchronized void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    // An end with no open stream is silently dropped here, while media3 fails a state check
    // instead.
    if (!isTransferAtFullNetworkSpeed(dataSpec, isNetwork) || streamCount <= 0) {
      return;
    }
    long nowMs = clock.elapsedRealtime();
    int sampleElapsedTimeMs = (int) (nowMs - sampleStartTimeMs);
    totalElapsedTimeMs += sampleElapsedTimeMs;
    totalBytesTransferred += sampleBytesTransferred;
    if (sampleElapsedTimeMs > 0) {
      float bitsPerSecond = (sampleBytesTransferred * 8000f) / sampleElapsedTimeMs;
      slidingPercentile.addSample((int) Math.sqrt(sampleBytesTransferred), bitsPerSecond);
      if (totalElapsedTimeMs >= ELAPSED_MILLIS_FOR_ESTIMATE
          || totalBytesTransferred >= BYTES_TRANSFERRED_FOR_ESTIMATE) {
        bitrateEstimate = (long) slidingPercentile.getPercentile(0.5f);
      }
      maybeNotifyBandwidthSample(sampleElapsedTimeMs, sampleBytesTransferred, bitrateEstimate);
      sampleStartTimeMs = nowMs;
      sampleBytesTransferred = 0;
    }
    streamCount--;
  }

  public void maybeNotifyBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate) {
    if (elapsedMs == 0 && bytesTransferred == 0 && bitrateEstimate == lastReportedBitrateEstimate) {
      return;
    }
    lastReportedBitrateEstimate = bitrateEstimate;
    for (EventListener listener : eventListeners) {
      listener.onBandwidthSample(elapsedMs, bytesTransferred, bitrateEstimate);
    }
  }

  private static boolean isTransferAtFullNetworkSpeed(DataSpec dataSpec, boolean isNetwork) {
    return isNetwork && !dataSpec.isFlagSet(DataSpec.FLAG_MIGHT_NOT_USE_FULL_NETWORK_SPEED);
  }
}
