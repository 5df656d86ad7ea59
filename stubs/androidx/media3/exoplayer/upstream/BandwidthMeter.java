/*
 * Stand-in for media3's androidx.media3.exoplayer.upstream.BandwidthMeter, written for this
 * project: only the members the app's code calls (media3 is not served here).
 */
package androidx.media3.exoplayer.upstream;

import androidx.annotation.Nullable;
import androidx.media3.datasource.TransferListener;

public interface BandwidthMeter {
  long getBitrateEstimate();

  @Nullable
  TransferListener getTransferListener();
}
