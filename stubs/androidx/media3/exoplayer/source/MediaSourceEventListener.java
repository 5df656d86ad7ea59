/*
 * Stand-in for media3's androidx.media3.exoplayer.source.MediaSourceEventListener, written for this
 * project: only the members the app's code calls (media3 is not served here; the stand-in player
 * loads through no media period, so no event is sent).
 */
package androidx.media3.exoplayer.source;

import androidx.annotation.Nullable;

public interface MediaSourceEventListener {

  default void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
      MediaLoadData mediaLoadData) {}

  /** Dispatches events to the listeners of one window and period. */
  class EventDispatcher {
    public final int windowIndex;
    @Nullable public final MediaSource.MediaPeriodId mediaPeriodId;

    public EventDispatcher(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
      this.windowIndex = windowIndex;
      this.mediaPeriodId = mediaPeriodId;
    }
  }
}
