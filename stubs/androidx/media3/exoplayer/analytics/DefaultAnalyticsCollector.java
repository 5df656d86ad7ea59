/*
 * Stand-in for media3's androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector, written for
 * this project: only the members the app's code and the stand-in player use (media3 is not served
 * here). The app's code reaches its listener set and its event times, so those fields are public
 * here.
 */
package androidx.media3.exoplayer.analytics;

import android.os.Looper;
import android.util.SparseArray;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.DecoderCounters;

public final class DefaultAnalyticsCollector {
  private final Clock clock;
  public final ListenerSet<AnalyticsListener> listeners;
  public final SparseArray<AnalyticsListener.EventTime> eventTimes;
  private Player player;

  public DefaultAnalyticsCollector(Clock clock) {
    this.clock = clock;
    this.eventTimes = new SparseArray<>();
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
