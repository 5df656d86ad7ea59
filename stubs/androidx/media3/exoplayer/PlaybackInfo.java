/*
 * Stand-in for media3's androidx.media3.exoplayer.PlaybackInfo, written for this project: only the
 * members the app's code and the stand-in player use (media3 is not served here). It is the player's
 * state: immutable apart from the buffered/position fields, copied on each change.
 */
package androidx.media3.exoplayer;

import android.os.SystemClock;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;

/**
 * Keeps a player state in one object: each copyWith method builds a new instance that changes only
 * the fields it names. copyWithNewPosition and copyWithEstimatedPosition also stamp
 * positionUpdateTimeMs with the current clock, while the other copies keep it. The four volatile
 * buffered and position fields can also be written in place, and getEstimatedPositionUs projects
 * the position forward from positionUs and that timestamp.
 */
public final class PlaybackInfo {
  private static final MediaPeriodId PLACEHOLDER_MEDIA_PERIOD_ID = new MediaPeriodId(new Object());

  public final Timeline timeline;
  public final MediaPeriodId periodId;
  public final long requestedContentPositionUs;
  public final long discontinuityStartPositionUs;
  public final int playbackState;
  @Nullable public final ExoPlaybackException playbackError;
  public final boolean isLoading;
  public final MediaPeriodId loadingMediaPeriodId;
  public final boolean playWhenReady;
  public final int playWhenReadyChangeReason;
  public final int playbackSuppressionReason;
  public final PlaybackParameters playbackParameters;
  public volatile long bufferedPositionUs;
  public volatile long totalBufferedDurationUs;
  public volatile long positionUs;
  public volatile long positionUpdateTimeMs;

  /**
   * This stub takes no argument here, unlike media3's createDummy, which takes the empty
   * TrackSelectorResult that the state carries.
   */
  public static PlaybackInfo createDummy() {
    return new PlaybackInfo(Timeline.EMPTY, PLACEHOLDER_MEDIA_PERIOD_ID, C.TIME_UNSET, 0, Player.STATE_IDLE, null,
        false, PLACEHOLDER_MEDIA_PERIOD_ID, false, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST, 0,
        PlaybackParameters.DEFAULT, 0, 0, 0, 0);
  }

  public PlaybackInfo(Timeline timeline, MediaPeriodId periodId, long requestedContentPositionUs,
      long discontinuityStartPositionUs, int playbackState, @Nullable ExoPlaybackException playbackError,
      boolean isLoading, MediaPeriodId loadingMediaPeriodId, boolean playWhenReady, int playWhenReadyChangeReason,
      int playbackSuppressionReason, PlaybackParameters playbackParameters, long bufferedPositionUs,
      long totalBufferedDurationUs, long positionUs, long positionUpdateTimeMs) {
    this.timeline = timeline;
    this.periodId = periodId;
    this.requestedContentPositionUs = requestedContentPositionUs;
    this.discontinuityStartPositionUs = discontinuityStartPositionUs;
    this.playbackState = playbackState;
    this.playbackError = playbackError;
    this.isLoading = isLoading;
    this.loadingMediaPeriodId = loadingMediaPeriodId;
    this.playWhenReady = playWhenReady;
    this.playWhenReadyChangeReason = playWhenReadyChangeReason;
    this.playbackSuppressionReason = playbackSuppressionReason;
    this.playbackParameters = playbackParameters;
    this.bufferedPositionUs = bufferedPositionUs;
    this.totalBufferedDurationUs = totalBufferedDurationUs;
    this.positionUs = positionUs;
    this.positionUpdateTimeMs = positionUpdateTimeMs;
  }

  public static MediaPeriodId getDummyPeriodForEmptyTimeline() {
    return PLACEHOLDER_MEDIA_PERIOD_ID;
  }

  public PlaybackInfo copyWithNewPosition(MediaPeriodId periodId, long positionUs, long requestedContentPositionUs,
      long discontinuityStartPositionUs, long totalBufferedDurationUs) {
    return new PlaybackInfo(timeline, periodId, requestedContentPositionUs, discontinuityStartPositionUs,
        playbackState, playbackError, isLoading, loadingMediaPeriodId, playWhenReady, playWhenReadyChangeReason,
        playbackSuppressionReason, playbackParameters, bufferedPositionUs, totalBufferedDurationUs, positionUs,
        SystemClock.elapsedRealtime());
  }

  public PlaybackInfo copyWithTimeline(Timeline timeline) {
    return new PlaybackInfo(timeline, periodId, requestedContentPositionUs, discontinuityStartPositionUs,
        playbackState, playbackError, isLoading, loadingMediaPeriodId, playWhenReady, playWhenReadyChangeReason,
        playbackSuppressionReason, playbackParameters, bufferedPositionUs, totalBufferedDurationUs, positionUs,
        positionUpdateTimeMs);
  }

  public PlaybackInfo copyWithPlaybackState(int playbackState) {
    return new PlaybackInfo(timeline, periodId, requestedContentPositionUs, discontinuityStartPositionUs,
        playbackState, playbackError, isLoading, loadingMediaPeriodId, playWhenReady, playWhenReadyChangeReason,
        playbackSuppressionReason, playbackParameters, bufferedPositionUs, totalBufferedDurationUs, positionUs,
        positionUpdateTimeMs);
  }

  public PlaybackInfo copyWithPlaybackError(@Nullable ExoPlaybackException playbackError) {
    return new PlaybackInfo(timeline, periodId, requestedContentPositionUs, discontinuityStartPositionUs,
        playbackState, playbackError, isLoading, loadingMediaPeriodId, playWhenReady, playWhenReadyChangeReason,
        playbackSuppressionReason, playbackParameters, bufferedPositionUs, totalBufferedDurationUs, positionUs,
        positionUpdateTimeMs);
  }

  public PlaybackInfo copyWithIsLoading(boolean isLoading) {
    return new PlaybackInfo(timeline, periodId, requestedContentPositionUs, discontinuityStartPositionUs,
        playbackState, playbackError, isLoading, loadingMediaPeriodId, playWhenReady, playWhenReadyChangeReason,
        playbackSuppressionReason, playbackParameters, bufferedPositionUs, totalBufferedDurationUs, positionUs,
        positionUpdateTimeMs);
  }

  public PlaybackInfo copyWithLoadingMediaPeriodId(MediaPeriodId loadingMediaPeriodId) {
    return new PlaybackInfo(timeline, periodId, requestedContentPositionUs, discontinuityStartPositionUs,
        playbackState, playbackError, isLoading, loadingMediaPeriodId, playWhenReady, playWhenReadyChangeReason,
        playbackSuppressionReason, playbackParameters, bufferedPositionUs, totalBufferedDurationUs, positionUs,
        positionUpdateTimeMs);
  }

  public PlaybackInfo copyWithPlayWhenReady(boolean playWhenReady, int playWhenReadyChangeReason,
      int playbackSuppressionReason) {
    return new PlaybackInfo(timeline, periodId, requestedContentPositionUs, discontinuityStartPositionUs,
        playbackState, playbackError, isLoading, loadingMediaPeriodId, playWhenReady, playWhenReadyChangeReason,
        playbackSuppressionReason, playbackParameters, bufferedPositionUs, totalBufferedDurationUs, positionUs,
        positionUpdateTimeMs);
  }

  public PlaybackInfo copyWithPlaybackParameters(PlaybackParameters playbackParameters) {
    return new PlaybackInfo(timeline, periodId, requestedContentPositionUs, discontinuityStartPositionUs,
        playbackState, playbackError, isLoading, loadingMediaPeriodId, playWhenReady, playWhenReadyChangeReason,
        playbackSuppressionReason, playbackParameters, bufferedPositionUs, totalBufferedDurationUs, positionUs,
        positionUpdateTimeMs);
  }

  /** A copy whose position is the estimate for now, so a later speed or play change starts from it. */
  public PlaybackInfo copyWithEstimatedPosition() {
    return new PlaybackInfo(timeline, periodId, requestedContentPositionUs, discontinuityStartPositionUs,
        playbackState, playbackError, isLoading, loadingMediaPeriodId, playWhenReady, playWhenReadyChangeReason,
        playbackSuppressionReason, playbackParameters, bufferedPositionUs, totalBufferedDurationUs,
        getEstimatedPositionUs(), SystemClock.elapsedRealtime());
  }

  public boolean isPlaying() {
    return playbackState == Player.STATE_READY && playWhenReady && playbackSuppressionReason == 0;
  }

  /** The position moving with the clock while playing, at the playback speed, up to the period's duration. */
  public long getEstimatedPositionUs() {
    if (!isPlaying()) {
      return positionUs;
    }
    long elapsedTimeMs = SystemClock.elapsedRealtime() - positionUpdateTimeMs;
    long estimatedPositionMs = Util.usToMs(positionUs) + (long) (elapsedTimeMs * playbackParameters.speed);
    long durationUs = timeline.isEmpty() ? C.TIME_UNSET
        : timeline.getPeriodByUid(periodId.periodUid, new Timeline.Period()).durationUs;
    return durationUs == C.TIME_UNSET ? Util.msToUs(estimatedPositionMs)
        : Math.min(durationUs, Util.msToUs(estimatedPositionMs));
  }
}
