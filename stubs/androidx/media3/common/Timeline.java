/*
 * Stand-in for media3's androidx.media3.common.Timeline, written for this project: only the members
 * the app's code and the stand-in player use (media3 is not served here).
 */
package androidx.media3.common;

import android.util.Pair;
import androidx.annotation.Nullable;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;

public abstract class Timeline {

  public static final class Window {
    public static final Object SINGLE_WINDOW_UID = new Object();

    public Object uid = SINGLE_WINDOW_UID;
    public MediaItem mediaItem = MediaItem.EMPTY;
    @Nullable public Object manifest;
    public long presentationStartTimeMs;
    public long windowStartTimeMs;
    public long elapsedRealtimeEpochOffsetMs;
    public boolean isSeekable;
    public boolean isDynamic;
    @Nullable public MediaItem.LiveConfiguration liveConfiguration;
    public boolean isPlaceholder;
    public long defaultPositionUs;
    public long durationUs;
    public int firstPeriodIndex;
    public int lastPeriodIndex;
    public long positionInFirstPeriodUs;

    public Window set(Object uid, @Nullable MediaItem mediaItem, @Nullable Object manifest, long presentationStartTimeMs,
        long windowStartTimeMs, long elapsedRealtimeEpochOffsetMs, boolean isSeekable, boolean isDynamic,
        @Nullable MediaItem.LiveConfiguration liveConfiguration, long defaultPositionUs, long durationUs,
        int firstPeriodIndex, int lastPeriodIndex, long positionInFirstPeriodUs) {
      this.uid = uid;
      // A null media item becomes MediaItem.EMPTY here, while media3 substitutes its own
      // placeholder item with a fixed media id.
      this.mediaItem = mediaItem != null ? mediaItem : MediaItem.EMPTY;
      this.manifest = manifest;
      this.presentationStartTimeMs = presentationStartTimeMs;
      this.windowStartTimeMs = windowStartTimeMs;
      this.elapsedRealtimeEpochOffsetMs = elapsedRealtimeEpochOffsetMs;
      this.isSeekable = isSeekable;
      this.isDynamic = isDynamic;
      this.liveConfiguration = liveConfiguration;
      this.defaultPositionUs = defaultPositionUs;
      this.durationUs = durationUs;
      this.firstPeriodIndex = firstPeriodIndex;
      this.lastPeriodIndex = lastPeriodIndex;
      this.positionInFirstPeriodUs = positionInFirstPeriodUs;
      this.isPlaceholder = false;
      return this;
    }

    public long getDefaultPositionMs() {
      return Util.usToMs(defaultPositionUs);
    }

    public long getDefaultPositionUs() {
      return defaultPositionUs;
    }

    public long getDurationMs() {
      return Util.usToMs(durationUs);
    }

    public long getDurationUs() {
      return durationUs;
    }

    /**
     * Media3 counts a window as live whenever liveConfiguration is set. This stub also requires
     * isDynamic, so a window with a live configuration but isDynamic false is not live here.
     */
    public boolean isLive() {
      return liveConfiguration != null && isDynamic;
    }
  }

  public static final class Period {
    @Nullable public Object id;
    @Nullable public Object uid;
    public int windowIndex;
    public long durationUs;
    public long positionInWindowUs;
    public boolean isPlaceholder;

    public Period set(@Nullable Object id, @Nullable Object uid, int windowIndex, long durationUs,
        long positionInWindowUs) {
      this.id = id;
      this.uid = uid;
      this.windowIndex = windowIndex;
      this.durationUs = durationUs;
      this.positionInWindowUs = positionInWindowUs;
      this.isPlaceholder = false;
      return this;
    }

    public long getDurationMs() {
      return Util.usToMs(durationUs);
    }

    public long getDurationUs() {
      return durationUs;
    }

    public long getPositionInWindowMs() {
      return Util.usToMs(positionInWindowUs);
    }

    public long getPositionInWindowUs() {
      return positionInWindowUs;
    }
  }

  public static final Timeline EMPTY = new Timeline() {
    @Override
    public int getWindowCount() {
      return 0;
    }

    @Override
    public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
      throw new IndexOutOfBoundsException();
    }

    @Override
    public int getPeriodCount() {
      return 0;
    }

    @Override
    public Period getPeriod(int periodIndex, Period period, boolean setIds) {
      throw new IndexOutOfBoundsException();
    }

    @Override
    public int getIndexOfPeriod(Object uid) {
      return C.INDEX_UNSET;
    }

    @Override
    public Object getUidOfPeriod(int periodIndex) {
      throw new IndexOutOfBoundsException();
    }
  };

  protected Timeline() {}

  public final boolean isEmpty() {
    return getWindowCount() == 0;
  }

  public abstract int getWindowCount();

  public int getNextWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
    switch (repeatMode) {
      case Player.REPEAT_MODE_OFF:
        return windowIndex == getLastWindowIndex(shuffleModeEnabled) ? C.INDEX_UNSET : windowIndex + 1;
      case Player.REPEAT_MODE_ONE:
        return windowIndex;
      case Player.REPEAT_MODE_ALL:
        return windowIndex == getLastWindowIndex(shuffleModeEnabled)
            ? getFirstWindowIndex(shuffleModeEnabled)
            : windowIndex + 1;
      default:
        throw new IllegalStateException();
    }
  }

  public int getLastWindowIndex(boolean shuffleModeEnabled) {
    return isEmpty() ? C.INDEX_UNSET : getWindowCount() - 1;
  }

  public int getFirstWindowIndex(boolean shuffleModeEnabled) {
    return isEmpty() ? C.INDEX_UNSET : 0;
  }

  public final Window getWindow(int windowIndex, Window window) {
    return getWindow(windowIndex, window, 0);
  }

  public abstract Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs);

  public abstract int getPeriodCount();

  public int getNextPeriodIndex(int periodIndex, Period period, Window window, int repeatMode,
      boolean shuffleModeEnabled) {
    int windowIndex = getPeriod(periodIndex, period).windowIndex;
    if (getWindow(windowIndex, window).lastPeriodIndex == periodIndex) {
      int nextWindowIndex = getNextWindowIndex(windowIndex, repeatMode, shuffleModeEnabled);
      if (nextWindowIndex == C.INDEX_UNSET) {
        return C.INDEX_UNSET;
      }
      return getWindow(nextWindowIndex, window).firstPeriodIndex;
    }
    return periodIndex + 1;
  }

  public final Pair<Object, Long> getPeriodPositionUs(Window window, Period period, int windowIndex,
      long windowPositionUs) {
    return Assertions.checkNotNull(getPeriodPositionUs(window, period, windowIndex, windowPositionUs, 0));
  }

  @Nullable
  public final Pair<Object, Long> getPeriodPositionUs(Window window, Period period, int windowIndex,
      long windowPositionUs, long defaultPositionProjectionUs) {
    // Media3 first checks windowIndex against getWindowCount() and throws
    // IndexOutOfBoundsException. This stub skips that check, so an out-of-range index fails, or
    // not, however the subclass's getWindow handles it.
    getWindow(windowIndex, window, defaultPositionProjectionUs);
    if (windowPositionUs == C.TIME_UNSET) {
      windowPositionUs = window.getDefaultPositionUs();
      if (windowPositionUs == C.TIME_UNSET) {
        return null;
      }
    }
    int periodIndex = window.firstPeriodIndex;
    getPeriod(periodIndex, period);
    while (periodIndex < window.lastPeriodIndex && period.positionInWindowUs != windowPositionUs
        && getPeriod(periodIndex + 1, period).positionInWindowUs <= windowPositionUs) {
      periodIndex++;
    }
    getPeriod(periodIndex, period, true);
    long periodPositionUs = windowPositionUs - period.positionInWindowUs;
    if (period.durationUs != C.TIME_UNSET) {
      periodPositionUs = Math.min(periodPositionUs, period.durationUs - 1);
    }
    periodPositionUs = Math.max(0, periodPositionUs);
    return Pair.create(Assertions.checkNotNull(period.uid), periodPositionUs);
  }

  public Period getPeriodByUid(Object periodUid, Period period) {
    return getPeriod(getIndexOfPeriod(periodUid), period, true);
  }

  public final Period getPeriod(int periodIndex, Period period) {
    return getPeriod(periodIndex, period, false);
  }

  public abstract Period getPeriod(int periodIndex, Period period, boolean setIds);

  public abstract int getIndexOfPeriod(Object uid);

  public abstract Object getUidOfPeriod(int periodIndex);
}
