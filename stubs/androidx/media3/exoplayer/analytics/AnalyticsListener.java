/*
 * Stand-in for media3's androidx.media3.exoplayer.analytics.AnalyticsListener, written for this
 * project: only the members the app's code and the stand-in use (media3 is not served here).
 */
package androidx.media3.exoplayer.analytics;

import android.util.SparseArray;
import androidx.annotation.Nullable;
import androidx.media3.common.FlagSet;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;
import java.io.IOException;

/**
 * Declares the analytics callbacks, each an empty default, plus the event time record and the
 * per-iteration event set that carry their context.
 */
public interface AnalyticsListener {
  int EVENT_PLAYER_RELEASED = 1028;
  int EVENT_AUDIO_ENABLED = 1007;
  int EVENT_AUDIO_INPUT_FORMAT_CHANGED = 1009;
  int EVENT_AUDIO_DISABLED = 1013;
  int EVENT_VIDEO_DECODER_INITIALIZED = 1016;

  /** When an event happened, and where the player was. */
  final class EventTime {
    public final long realtimeMs;
    public final Timeline timeline;
    public final int windowIndex;
    @Nullable public final MediaPeriodId mediaPeriodId;
    public final long eventPlaybackPositionMs;
    public final Timeline currentTimeline;
    public final int currentWindowIndex;
    @Nullable public final MediaPeriodId currentMediaPeriodId;
    public final long currentPlaybackPositionMs;
    public final long totalBufferedDurationMs;

    public EventTime(long realtimeMs, Timeline timeline, int windowIndex, @Nullable MediaPeriodId mediaPeriodId,
        long eventPlaybackPositionMs, Timeline currentTimeline, int currentWindowIndex,
        @Nullable MediaPeriodId currentMediaPeriodId, long currentPlaybackPositionMs, long totalBufferedDurationMs) {
      this.realtimeMs = realtimeMs;
      this.timeline = timeline;
      this.windowIndex = windowIndex;
      this.mediaPeriodId = mediaPeriodId;
      this.eventPlaybackPositionMs = eventPlaybackPositionMs;
      this.currentTimeline = currentTimeline;
      this.currentWindowIndex = currentWindowIndex;
      this.currentMediaPeriodId = currentMediaPeriodId;
      this.currentPlaybackPositionMs = currentPlaybackPositionMs;
      this.totalBufferedDurationMs = totalBufferedDurationMs;
    }
  }

  /** The events that happened in one iteration, with the EventTime of each. */
  final class Events {
    private final FlagSet flags;
    private final SparseArray<EventTime> eventTimes;

    public Events(FlagSet flags, SparseArray<EventTime> eventTimes) {
      this.flags = flags;
      SparseArray<EventTime> times = new SparseArray<>(flags.size());
      for (int i = 0; i < flags.size(); i++) {
        int event = flags.get(i);
        // There is no null check here, so a flag whose time was never put in eventTimes is stored
        // as null, where media3 fails at once through checkNotNull.
        times.append(event, eventTimes.get(event));
      }
      this.eventTimes = times;
    }
  }

  default void onEvents(Player player, Events events) {}

  default void onDownstreamFormatChanged(EventTime eventTime, MediaLoadData mediaLoadData) {}

  default void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
      IOException error, boolean wasCanceled) {}

  default void onPlayerError(EventTime eventTime, PlaybackException error) {}

  default void onAudioCodecError(EventTime eventTime, Exception audioCodecError) {}

  default void onVideoCodecError(EventTime eventTime, Exception videoCodecError) {}

  default void onDrmKeysLoaded(EventTime eventTime) {}

  default void onDrmKeysRestored(EventTime eventTime) {}

  default void onDrmKeysRemoved(EventTime eventTime) {}

  default void onAudioEnabled(EventTime eventTime, DecoderCounters decoderCounters) {}

  default void onVideoEnabled(EventTime eventTime, DecoderCounters decoderCounters) {}

  default void onVideoDisabled(EventTime eventTime, DecoderCounters decoderCounters) {}

  default void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs,
      long initializationDurationMs) {}

  default void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {}

  default void onPlayerReleased(EventTime eventTime) {}
}
