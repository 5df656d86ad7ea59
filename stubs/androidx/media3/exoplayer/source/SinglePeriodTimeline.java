/*
 * Stand-in for media3's androidx.media3.exoplayer.source.SinglePeriodTimeline, written for this
 * project (media3 is not served here): one window holding one period.
 */
package androidx.media3.exoplayer.source;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;

public final class SinglePeriodTimeline extends Timeline {
  private static final Object UID = new Object();

  private final long periodDurationUs;
  private final long windowDurationUs;
  private final boolean isSeekable;
  private final boolean isDynamic;
  @Nullable private final Object manifest;
  private final MediaItem mediaItem;
  @Nullable private final MediaItem.LiveConfiguration liveConfiguration;

  public SinglePeriodTimeline(long durationUs, boolean isSeekable, boolean isDynamic, boolean useLiveConfiguration,
      @Nullable Object manifest, MediaItem mediaItem) {
    this.periodDurationUs = durationUs;
    this.windowDurationUs = durationUs;
    this.isSeekable = isSeekable;
    this.isDynamic = isDynamic;
    this.manifest = manifest;
    this.mediaItem = mediaItem;
    this.liveConfiguration = useLiveConfiguration ? mediaItem.liveConfiguration : null;
  }

  @Override
  public int getWindowCount() {
    return 1;
  }

  @Override
  public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
    if (windowIndex != 0) {
      throw new IndexOutOfBoundsException();
    }
    // The defaultPositionProjectionUs argument is ignored in this stub, so the default position is
    // always 0, unlike media3, which moves it forward by that projection for a dynamic window
    // (unset if past the duration).
    return window.set(Window.SINGLE_WINDOW_UID, mediaItem, manifest, C.TIME_UNSET, C.TIME_UNSET, C.TIME_UNSET,
        isSeekable, isDynamic, liveConfiguration, 0, windowDurationUs, 0, 0, 0);
  }

  @Override
  public int getPeriodCount() {
    return 1;
  }

  @Override
  public Period getPeriod(int periodIndex, Period period, boolean setIds) {
    if (periodIndex != 0) {
      throw new IndexOutOfBoundsException();
    }
    Object uid = setIds ? UID : null;
    return period.set(null, uid, 0, periodDurationUs, 0);
  }

  @Override
  public int getIndexOfPeriod(Object uid) {
    return UID.equals(uid) ? 0 : C.INDEX_UNSET;
  }

  @Override
  public Object getUidOfPeriod(int periodIndex) {
    if (periodIndex != 0) {
      throw new IndexOutOfBoundsException();
    }
    return UID;
  }
}
