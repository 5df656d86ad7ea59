/*
 * Stand-in for media3's androidx.media3.exoplayer.PlaylistTimeline, written for this project
 * (media3 is not served here): the children's timelines one after another, each child's period uids
 * wrapped with the child's uid. The app's code reads the timelines field, so it is public here.
 */
package androidx.media3.exoplayer;

import android.util.Pair;
import androidx.media3.common.C;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.ShuffleOrder;
import java.util.Collection;
import java.util.HashMap;

/**
 * Lays the children's timelines end to end, offsetting each child's window and period indices by
 * the counts before it, and pairing every period uid with its child's uid.
 */
public final class PlaylistTimeline extends Timeline {
  public final Timeline[] timelines;
  private final Object[] uids;
  private final int[] firstPeriodInChildIndices;
  private final int[] firstWindowInChildIndices;
  private final HashMap<Object, Integer> childIndexByUid;
  private final int windowCount;
  private final int periodCount;

  /**
   * The shuffle order is ignored here, so next and previous windows follow list order even with
   * shuffle on, while media3 uses it in shuffle mode.
   */
  public PlaylistTimeline(Collection<? extends MediaSourceInfoHolder> mediaSourceInfoHolders,
      ShuffleOrder shuffleOrder) {
    int childCount = mediaSourceInfoHolders.size();
    timelines = new Timeline[childCount];
    uids = new Object[childCount];
    firstPeriodInChildIndices = new int[childCount];
    firstWindowInChildIndices = new int[childCount];
    childIndexByUid = new HashMap<>();
    int index = 0;
    int windows = 0;
    int periods = 0;
    for (MediaSourceInfoHolder holder : mediaSourceInfoHolders) {
      timelines[index] = holder.getTimeline();
      firstWindowInChildIndices[index] = windows;
      firstPeriodInChildIndices[index] = periods;
      windows += timelines[index].getWindowCount();
      periods += timelines[index].getPeriodCount();
      uids[index] = holder.getUid();
      childIndexByUid.put(uids[index], index++);
    }
    windowCount = windows;
    periodCount = periods;
  }

  @Override
  public int getWindowCount() {
    return windowCount;
  }

  @Override
  public int getPeriodCount() {
    return periodCount;
  }

  private int getChildIndexByWindowIndex(int windowIndex) {
    for (int i = timelines.length - 1; i >= 0; i--) {
      if (firstWindowInChildIndices[i] <= windowIndex) {
        return i;
      }
    }
    throw new IndexOutOfBoundsException();
  }

  private int getChildIndexByPeriodIndex(int periodIndex) {
    for (int i = timelines.length - 1; i >= 0; i--) {
      if (firstPeriodInChildIndices[i] <= periodIndex) {
        return i;
      }
    }
    throw new IndexOutOfBoundsException();
  }

  @Override
  public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
    int childIndex = getChildIndexByWindowIndex(windowIndex);
    int firstWindowIndexInChild = firstWindowInChildIndices[childIndex];
    int firstPeriodIndexInChild = firstPeriodInChildIndices[childIndex];
    timelines[childIndex].getWindow(windowIndex - firstWindowIndexInChild, window, defaultPositionProjectionUs);
    Object childUid = uids[childIndex];
    window.uid = Window.SINGLE_WINDOW_UID.equals(window.uid) ? childUid : Pair.create(childUid, window.uid);
    window.firstPeriodIndex += firstPeriodIndexInChild;
    window.lastPeriodIndex += firstPeriodIndexInChild;
    return window;
  }

  @Override
  public Period getPeriod(int periodIndex, Period period, boolean setIds) {
    int childIndex = getChildIndexByPeriodIndex(periodIndex);
    int firstWindowIndexInChild = firstWindowInChildIndices[childIndex];
    int firstPeriodIndexInChild = firstPeriodInChildIndices[childIndex];
    timelines[childIndex].getPeriod(periodIndex - firstPeriodIndexInChild, period, setIds);
    period.windowIndex += firstWindowIndexInChild;
    if (setIds) {
      period.uid = Pair.create(uids[childIndex], period.uid);
    }
    return period;
  }

  @Override
  public Period getPeriodByUid(Object uid, Period period) {
    return getPeriod(getIndexOfPeriod(uid), period, true);
  }

  @Override
  public int getIndexOfPeriod(Object uid) {
    if (!(uid instanceof Pair)) {
      return C.INDEX_UNSET;
    }
    Pair<?, ?> pair = (Pair<?, ?>) uid;
    Integer childIndex = childIndexByUid.get(pair.first);
    if (childIndex == null) {
      return C.INDEX_UNSET;
    }
    int periodIndexInChild = timelines[childIndex].getIndexOfPeriod(pair.second);
    return periodIndexInChild == C.INDEX_UNSET ? C.INDEX_UNSET
        : firstPeriodInChildIndices[childIndex] + periodIndexInChild;
  }

  @Override
  public Object getUidOfPeriod(int periodIndex) {
    int childIndex = getChildIndexByPeriodIndex(periodIndex);
    Object periodUidInChild = timelines[childIndex].getUidOfPeriod(periodIndex - firstPeriodInChildIndices[childIndex]);
    return Pair.create(uids[childIndex], periodUidInChild);
  }
}
