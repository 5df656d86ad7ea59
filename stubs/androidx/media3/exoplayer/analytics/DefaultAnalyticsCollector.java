/*
 * Stand-in for media3's androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector, written for
 * this project: only the members the app's code and the stand-in player use (media3 is not served
 * here). The app's code reaches its listener set and its event times, so those fields are public
 * here.
 * Its player and its media period queue tracker are public too, for the same reason.
 */
package androidx.media3.exoplayer.analytics;

import android.os.Looper;
import android.util.SparseArray;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.ListenerSet;
import androidx.annotation.Nullable;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import java.util.Objects;

/**
 * Builds event times from the player's state, records each event's time by flag and forwards the
 * event to listeners; the tracker maps queued periods to timelines.
 */
public final class DefaultAnalyticsCollector {

  /**
   * Keeps track of the player's media period queue. Its fields, private in media3, are public here
   * because the app's code updates them; the stand-in knows no ads and matches periods by uid only.
   */
  public static final class MediaPeriodQueueTracker {
    public final Timeline.Period period;
    public ImmutableList<MediaPeriodId> mediaPeriodQueue = ImmutableList.of();
    public ImmutableMap<MediaPeriodId, Timeline> mediaPeriodTimelines = ImmutableMap.of();
    @Nullable public MediaPeriodId currentPlayerMediaPeriod;
    @Nullable public MediaPeriodId playingMediaPeriod;
    @Nullable public MediaPeriodId readingMediaPeriod;

    public MediaPeriodQueueTracker(Timeline.Period period) {
      this.period = period;
    }

    public void updateMediaPeriodTimelines(Timeline preferredTimeline) {
      ImmutableMap.Builder<MediaPeriodId, Timeline> builder = ImmutableMap.builder();
      for (MediaPeriodId mediaPeriodId : mediaPeriodQueue) {
        addTimelineForMediaPeriodId(builder, mediaPeriodId, preferredTimeline);
      }
      if (!mediaPeriodQueue.contains(playingMediaPeriod)) {
        addTimelineForMediaPeriodId(builder, playingMediaPeriod, preferredTimeline);
      }
      if (!mediaPeriodQueue.contains(readingMediaPeriod) && !Objects.equals(readingMediaPeriod, playingMediaPeriod)) {
        addTimelineForMediaPeriodId(builder, readingMediaPeriod, preferredTimeline);
      }
      if (!mediaPeriodQueue.contains(currentPlayerMediaPeriod) && !Objects.equals(currentPlayerMediaPeriod, playingMediaPeriod)
          && !Objects.equals(currentPlayerMediaPeriod, readingMediaPeriod)) {
        addTimelineForMediaPeriodId(builder, currentPlayerMediaPeriod, preferredTimeline);
      }
      mediaPeriodTimelines = builder.build();
    }

    private void addTimelineForMediaPeriodId(ImmutableMap.Builder<MediaPeriodId, Timeline> builder,
        @Nullable MediaPeriodId mediaPeriodId, Timeline preferredTimeline) {
      if (mediaPeriodId == null) {
        return;
      }
      if (preferredTimeline.getIndexOfPeriod(mediaPeriodId.periodUid) != C.INDEX_UNSET) {
        builder.put(mediaPeriodId, preferredTimeline);
      } else if (mediaPeriodTimelines.containsKey(mediaPeriodId)) {
        builder.put(mediaPeriodId, mediaPeriodTimelines.get(mediaPeriodId));
      }
    }

    /** The queued period (else the playing one) whose uid is that of the player's current period. */
    @Nullable
    public static MediaPeriodId findCurrentPlayerMediaPeriodInQueue(Player player,
        ImmutableList<MediaPeriodId> mediaPeriodQueue, @Nullable MediaPeriodId playingMediaPeriod,
        Timeline.Period period) {
      Timeline timeline = player.getCurrentTimeline();
      if (timeline.isEmpty()) {
        return null;
      }
      // Unlike media3, which takes the player's current period index, this clamps the media item
      // index to the last period: item 3 in a two-period timeline reads period 1.
      int periodIndex = Math.min(player.getCurrentMediaItemIndex(), timeline.getPeriodCount() - 1);
      Object playerPeriodUid = timeline.getUidOfPeriod(periodIndex);
      for (MediaPeriodId mediaPeriodId : mediaPeriodQueue) {
        if (mediaPeriodId.periodUid.equals(playerPeriodUid) && !mediaPeriodId.isAd()) {
          return mediaPeriodId;
        }
      }
      if (mediaPeriodQueue.isEmpty() && playingMediaPeriod != null
          && playingMediaPeriod.periodUid.equals(playerPeriodUid) && !playingMediaPeriod.isAd()) {
        return playingMediaPeriod;
      }
      return null;
    }
  }

  private final Clock clock;
  public final ListenerSet<AnalyticsListener> listeners;
  public final SparseArray<AnalyticsListener.EventTime> eventTimes;
  public final MediaPeriodQueueTracker mediaPeriodQueueTracker = new MediaPeriodQueueTracker(new Timeline.Period());
  public Player player;

  public DefaultAnalyticsCollector(Clock clock) {
    this.clock = clock;
    this.eventTimes = new SparseArray<>();
    // Unlike media3, setPlayer never swaps in a callback that calls onEvents, so listeners never
    // receive onEvents.
    this.listeners = new ListenerSet<>(Looper.getMainLooper(), clock, (listener, flags) -> {});
  }

  public void setPlayer(Player player) {
    this.player = player;
  }

  public void addListener(AnalyticsListener listener) {
    listeners.add(listener);
  }

  public void removeListener(AnalyticsListener listener) {
    listeners.remove(listener);
  }

  public AnalyticsListener.EventTime generateCurrentPlayerMediaPeriodEventTime() {
    long now = clock.elapsedRealtime();
    if (player == null) {
      return new AnalyticsListener.EventTime(now, Timeline.EMPTY, 0, null, 0, Timeline.EMPTY, 0, null, 0, 0);
    }
    Timeline timeline = player.getCurrentTimeline();
    int windowIndex = player.getCurrentMediaItemIndex();
    long positionMs = player.getCurrentPosition();
    long bufferedMs = Math.max(0, player.getBufferedPosition() - positionMs);
    return new AnalyticsListener.EventTime(now, timeline, windowIndex, null, positionMs, timeline, windowIndex, null,
        positionMs, bufferedMs);
  }

  /**
   * Unlike media3, which uses the reading period, this returns the current-player time, whose
   * media period ids are null.
   */
  public AnalyticsListener.EventTime generateReadingMediaPeriodEventTime() {
    return generateCurrentPlayerMediaPeriodEventTime();
  }

  public AnalyticsListener.EventTime generatePlayingMediaPeriodEventTime() {
    return generateCurrentPlayerMediaPeriodEventTime();
  }

  public void onAudioEnabled(DecoderCounters counters) {
    AnalyticsListener.EventTime eventTime = generateReadingMediaPeriodEventTime();
    sendEvent(eventTime, AnalyticsListener.EVENT_AUDIO_ENABLED, listener -> listener.onAudioEnabled(eventTime, counters));
  }

  public void sendEvent(AnalyticsListener.EventTime eventTime, int eventFlag,
      ListenerSet.Event<AnalyticsListener> eventInvocation) {
    eventTimes.put(eventFlag, eventTime);
    listeners.sendEvent(eventFlag, eventInvocation);
  }

  public void release() {
    AnalyticsListener.EventTime eventTime = generateCurrentPlayerMediaPeriodEventTime();
    sendEvent(eventTime, AnalyticsListener.EVENT_PLAYER_RELEASED, listener -> listener.onPlayerReleased(eventTime));
    listeners.release();
  }
}
