/*
 * Stand-in for media3's androidx.media3.exoplayer.ExoPlayerImpl, written for this project: only the
 * members the app's code calls, with the internals it reaches into public (media3 is not served
 * here). It keeps the player's state the way ExoPlayer does, in a PlaybackInfo (media items as a
 * playlist timeline, playWhenReady, playback state, position moving with the clock while playing,
 * speed, volume, repeat mode, video size unset), and tells its listeners of each change on the
 * application looper. Loading is ExoPlayerImplInternal's: on prepare each item's URI is read once
 * (an HLS item's playlist and segments), then the player goes READY (ENDED when there are no items);
 * a load's IOException reaches the listeners as a PlaybackException with the matching error code. An
 * item whose duration is known (an HLS VOD playlist's) never plays past it: it goes ENDED there, or
 * starts again under a repeat mode. Nothing is decoded or rendered; the audio attributes and the
 * video output are held, not driven.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.Surface;
import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.BasePlayer;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.audio.AudioBecomingNoisyManager;
import androidx.media3.common.util.BackgroundThreadStateHandler;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.SystemHandlerWrapper;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;
import androidx.media3.exoplayer.source.ShuffleOrder;
import androidx.media3.exoplayer.source.SinglePeriodTimeline;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ExoPlayerImpl extends BasePlayer implements ExoPlayer {

  /** A playlist entry: its uid and its (placeholder) timeline. */
  public static final class MediaSourceHolderSnapshot implements MediaSourceInfoHolder {
    public final Object uid;
    public final MediaSource mediaSource;
    public Timeline timeline;

    public MediaSourceHolderSnapshot(Object uid, MediaSource mediaSource, Timeline timeline) {
      this.uid = uid;
      this.mediaSource = mediaSource;
      this.timeline = timeline;
    }

    @Override
    public Object getUid() {
      return uid;
    }

    @Override
    public Timeline getTimeline() {
      return timeline;
    }
  }

  /**
   * The renderers' event listener. media3 makes it an inner class; the app's code reaches its
   * player, so here it is a nested class holding the player in a public field.
   */
  public static final class ComponentListener
      implements AudioRendererEventListener, VideoRendererEventListener, AudioBecomingNoisyManager.Listener {
    public final ExoPlayerImpl player;

    public ComponentListener(ExoPlayerImpl player) {
      this.player = player;
    }

    @Override
    public void onAudioBecomingNoisy() {
      player.updatePlayWhenReady(false, PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY);
    }
  }

  public final Looper applicationLooper;
  public final Clock clock;
  public final ListenerSet<Player.Listener> listeners;
  public final DefaultAnalyticsCollector analyticsCollector;
  public final ArrayList<MediaSourceHolderSnapshot> mediaSourceHolderSnapshots;
  public final Timeline.Period period;
  public final ExoPlayerImplInternal internalPlayer;
  public final Player.Commands permanentAvailableCommands;
  public final DefaultBandwidthMeter bandwidthMeter;
  public final RenderersFactory renderersFactory;
  public final MediaSource.Factory mediaSourceFactory;
  public final LoadControl loadControl;
  public ShuffleOrder shuffleOrder;
  public PlaybackInfo playbackInfo;
  public int repeatMode;
  public boolean shuffleModeEnabled;
  public int pendingOperationAcks;
  public int pendingDiscontinuityReason;
  public boolean pendingDiscontinuity;
  public int maskingWindowIndex;
  public int maskingPeriodIndex;
  public long maskingWindowPositionMs;
  @Nullable public Object videoOutput;
  public VideoSize videoSize;
  public int surfaceWidth;
  public int surfaceHeight;
  @Nullable public Format audioFormat;
  @Nullable public Format videoFormat;
  public float volume;
  public AudioAttributes audioAttributes;
  public boolean skipSilenceEnabled;
  public MediaMetadata mediaMetadata = MediaMetadata.EMPTY;
  public final ComponentListener componentListener;
  public final Context applicationContext;
  /** The audio session id, generated in the background and handed to the application thread. */
  public final BackgroundThreadStateHandler<Integer> audioSessionIdState;
  private final Handler applicationHandler;
  private int loadGeneration;
  private boolean released;

  ExoPlayerImpl(ExoPlayer.Builder builder) {
    applicationLooper = builder.looper;
    clock = builder.clock;
    renderersFactory = builder.renderersFactory;
    mediaSourceFactory = builder.mediaSourceFactory;
    loadControl = builder.loadControl;
    bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(builder.context);
    listeners = new ListenerSet<>(applicationLooper, clock,
        (listener, flags) -> listener.onEvents(this, new Player.Events(flags)));
    analyticsCollector = new DefaultAnalyticsCollector(clock);
    analyticsCollector.setPlayer(this);
    mediaSourceHolderSnapshots = new ArrayList<>();
    shuffleOrder = new ShuffleOrder.DefaultShuffleOrder(0);
    period = new Timeline.Period();
    permanentAvailableCommands = new Player.Commands.Builder()
        .addAll(COMMAND_PLAY_PAUSE, COMMAND_PREPARE, COMMAND_STOP, COMMAND_SEEK_TO_DEFAULT_POSITION,
            COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, COMMAND_SEEK_TO_MEDIA_ITEM, COMMAND_SET_SPEED_AND_PITCH,
            COMMAND_SET_REPEAT_MODE, COMMAND_GET_CURRENT_MEDIA_ITEM, COMMAND_GET_TIMELINE, COMMAND_SET_VOLUME,
            COMMAND_SET_VIDEO_SURFACE, COMMAND_RELEASE)
        .build();
    playbackInfo = PlaybackInfo.createDummy();
    maskingWindowIndex = C.INDEX_UNSET;
    videoSize = VideoSize.UNKNOWN;
    volume = 1f;
    audioAttributes = AudioAttributes.DEFAULT;
    repeatMode = REPEAT_MODE_OFF;
    componentListener = new ComponentListener(this);
    applicationContext = builder.context.getApplicationContext();
    applicationHandler = new Handler(applicationLooper);
    audioSessionIdState = new BackgroundThreadStateHandler<>(C.AUDIO_SESSION_ID_UNSET,
        new SystemHandlerWrapper(applicationHandler));
    internalPlayer = new ExoPlayerImplInternal(applicationHandler, new ExoPlayerImplInternal.LoadCallback() {
      @Override
      public void onLoadCompleted(int generation) {
        handleLoadCompleted(generation);
      }

      @Override
      public void onLoadError(int generation, Exception error) {
        handleLoadError(generation, error);
      }

      @Override
      public void onDurationKnown(int generation, MediaSource source, long durationUs) {
        handleDurationKnown(generation, source, durationUs);
      }
    }, bandwidthMeter, loadControl);
    internalPlayer.analyticsCollector = analyticsCollector;
  }

  // Threading.

  public void verifyApplicationThread() {
    if (Thread.currentThread() != applicationLooper.getThread()) {
      throw new IllegalStateException("Player is accessed on the wrong thread.\nCurrent thread: '"
          + Thread.currentThread().getName() + "'\nExpected thread: '" + applicationLooper.getThread().getName()
          + "'");
    }
  }

  @Override
  public Looper getApplicationLooper() {
    return applicationLooper;
  }

  // Listeners.

  @Override
  public void addListener(Player.Listener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeListener(Player.Listener listener) {
    verifyApplicationThread();
    listeners.remove(listener);
  }

  @Override
  public void addAnalyticsListener(AnalyticsListener listener) {
    analyticsCollector.addListener(listener);
  }

  @Override
  public void removeAnalyticsListener(AnalyticsListener listener) {
    verifyApplicationThread();
    analyticsCollector.removeListener(listener);
  }

  // Playlist and playback control.

  @Override
  public void setMediaSources(List<MediaSource> mediaSources, int startMediaItemIndex, long startPositionMs) {
    verifyApplicationThread();
    setMediaSourcesInternal(mediaSources, startMediaItemIndex, startPositionMs, false);
  }

  public void setMediaSourcesInternal(List<MediaSource> mediaSources, int startWindowIndex, long startPositionMs,
      boolean resetToDefaultPosition) {
    int currentWindowIndex = getCurrentWindowIndexInternal(playbackInfo);
    long currentPositionMs = getCurrentPosition();
    pendingOperationAcks++;
    mediaSourceHolderSnapshots.clear();
    shuffleOrder = shuffleOrder.cloneAndClear();
    for (MediaSource mediaSource : mediaSources) {
      MediaItem mediaItem = mediaSource.getMediaItem();
      // Each item starts with a seekable, non-dynamic timeline of unknown duration; media3's
      // placeholder timeline for an unprepared source is dynamic and not seekable.
      mediaSourceHolderSnapshots.add(new MediaSourceHolderSnapshot(new Object(), mediaSource,
          new SinglePeriodTimeline(C.TIME_UNSET, true, false, false, null, mediaItem)));
    }
    shuffleOrder = shuffleOrder.cloneAndInsert(0, mediaSourceHolderSnapshots.size());
    Timeline timeline = createMaskingTimeline();
    if (!timeline.isEmpty() && startWindowIndex >= timeline.getWindowCount()) {
      // media3 throws an IllegalSeekPositionException here, which is an IllegalStateException, not
      // an IllegalArgumentException.
      throw new IllegalArgumentException("Illegal seek position " + startWindowIndex);
    }
    if (resetToDefaultPosition) {
      startWindowIndex = timeline.getFirstWindowIndex(shuffleModeEnabled);
      startPositionMs = C.TIME_UNSET;
    } else if (startWindowIndex == C.INDEX_UNSET) {
      startWindowIndex = currentWindowIndex;
      startPositionMs = currentPositionMs;
    }
    PlaybackInfo newPlaybackInfo = maskTimelineAndPosition(playbackInfo, timeline,
        maskWindowPositionMsOrGetPeriodPositionUs(timeline, startWindowIndex, startPositionMs));
    int maskingPlaybackState = newPlaybackInfo.playbackState;
    if (startWindowIndex != C.INDEX_UNSET && newPlaybackInfo.playbackState != STATE_IDLE) {
      maskingPlaybackState = timeline.isEmpty() || startWindowIndex >= timeline.getWindowCount()
          ? STATE_ENDED : STATE_BUFFERING;
    }
    newPlaybackInfo = maskPlaybackState(newPlaybackInfo, maskingPlaybackState);
    if (maskingPlaybackState == STATE_BUFFERING) {
      newPlaybackInfo = newPlaybackInfo.copyWithIsLoading(true);
    }
    loadGeneration++;
    internalPlayer.setMediaSources(mediaSources, loadGeneration);
    boolean positionDiscontinuity = !playbackInfo.periodId.periodUid.equals(newPlaybackInfo.periodId.periodUid)
        && !playbackInfo.timeline.isEmpty();
    updatePlaybackInfo(newPlaybackInfo, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED, positionDiscontinuity,
        DISCONTINUITY_REASON_REMOVE, getCurrentPositionUsInternal(newPlaybackInfo), C.INDEX_UNSET);
  }

  @Override
  public void prepare() {
    verifyApplicationThread();
    if (playbackInfo.playbackState != STATE_IDLE) {
      return;
    }
    PlaybackInfo newPlaybackInfo = playbackInfo.copyWithPlaybackError(null);
    newPlaybackInfo = maskPlaybackState(newPlaybackInfo,
        newPlaybackInfo.timeline.isEmpty() ? STATE_ENDED : STATE_BUFFERING);
    if (!newPlaybackInfo.timeline.isEmpty()) {
      newPlaybackInfo = newPlaybackInfo.copyWithIsLoading(true);
    }
    pendingOperationAcks++;
    loadGeneration++;
    internalPlayer.prepare(loadGeneration);
    updatePlaybackInfo(newPlaybackInfo, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED, false,
        DISCONTINUITY_REASON_INTERNAL, C.TIME_UNSET, C.INDEX_UNSET);
  }

  @Override
  public int getPlaybackState() {
    return playbackInfo.playbackState;
  }

  @Override
  public int getPlaybackSuppressionReason() {
    return playbackInfo.playbackSuppressionReason;
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    verifyApplicationThread();
    if (playbackInfo.playWhenReady == playWhenReady) {
      return;
    }
    pendingOperationAcks++;
    PlaybackInfo newPlaybackInfo = playbackInfo.copyWithEstimatedPosition()
        .copyWithPlayWhenReady(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST, 0);
    updatePlaybackInfo(newPlaybackInfo, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED, false,
        DISCONTINUITY_REASON_INTERNAL, C.TIME_UNSET, C.INDEX_UNSET);
  }

  /** Sets playWhenReady for a change reason (private in media3; the app's code reaches it). */
  public void updatePlayWhenReady(boolean playWhenReady, int playWhenReadyChangeReason) {
    if (playbackInfo.playWhenReady == playWhenReady) {
      return;
    }
    pendingOperationAcks++;
    PlaybackInfo newPlaybackInfo = playbackInfo.copyWithEstimatedPosition()
        .copyWithPlayWhenReady(playWhenReady, playWhenReadyChangeReason, 0);
    updatePlaybackInfo(newPlaybackInfo, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED, false,
        DISCONTINUITY_REASON_INTERNAL, C.TIME_UNSET, C.INDEX_UNSET);
  }

  @Override
  public boolean getPlayWhenReady() {
    return playbackInfo.playWhenReady;
  }

  @Override
  public void setRepeatMode(int repeatMode) {
    verifyApplicationThread();
    if (this.repeatMode != repeatMode) {
      this.repeatMode = repeatMode;
      listeners.queueEvent(EVENT_REPEAT_MODE_CHANGED, listener -> listener.onRepeatModeChanged(repeatMode));
      listeners.flushEvents();
    }
  }

  public int getRepeatMode() {
    return repeatMode;
  }

  @Override
  public void seekTo(int mediaItemIndex, long positionMs, int seekCommand, boolean isRepeatingCurrentItem) {
    verifyApplicationThread();
    if (mediaItemIndex == C.INDEX_UNSET) {
      return;
    }
    if (mediaItemIndex < 0) {
      throw new IllegalArgumentException();
    }
    Timeline timeline = playbackInfo.timeline;
    if (!timeline.isEmpty() && mediaItemIndex >= timeline.getWindowCount()) {
      return;
    }
    pendingOperationAcks++;
    int oldMaskingMediaItemIndex = getCurrentMediaItemIndex();
    PlaybackInfo newPlaybackInfo = playbackInfo;
    // media3 masks a seek from READY, or from ENDED with items, to BUFFERING until its renderers
    // are ready again; here ENDED goes straight to READY and READY stays READY.
    if (newPlaybackInfo.playbackState == STATE_ENDED && !timeline.isEmpty()) {
      newPlaybackInfo = maskPlaybackState(newPlaybackInfo, STATE_READY);
    }
    newPlaybackInfo = maskTimelineAndPosition(newPlaybackInfo, timeline,
        maskWindowPositionMsOrGetPeriodPositionUs(timeline, mediaItemIndex, positionMs));
    updatePlaybackInfo(newPlaybackInfo, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED, true, DISCONTINUITY_REASON_SEEK,
        getCurrentPositionUsInternal(newPlaybackInfo), oldMaskingMediaItemIndex);
  }

  @Override
  public void setPlaybackParameters(PlaybackParameters playbackParameters) {
    verifyApplicationThread();
    if (playbackParameters == null) {
      playbackParameters = PlaybackParameters.DEFAULT;
    }
    if (playbackInfo.playbackParameters.equals(playbackParameters)) {
      return;
    }
    PlaybackInfo newPlaybackInfo = playbackInfo.copyWithEstimatedPosition()
        .copyWithPlaybackParameters(playbackParameters);
    pendingOperationAcks++;
    updatePlaybackInfo(newPlaybackInfo, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED, false,
        DISCONTINUITY_REASON_INTERNAL, C.TIME_UNSET, C.INDEX_UNSET);
  }

  public PlaybackParameters getPlaybackParameters() {
    return playbackInfo.playbackParameters;
  }

  @Override
  public void setVolume(float volume) {
    verifyApplicationThread();
    float clampedVolume = Util.constrainValue(volume, 0f, 1f);
    if (this.volume == clampedVolume) {
      return;
    }
    this.volume = clampedVolume;
    listeners.sendEvent(EVENT_VOLUME_CHANGED, listener -> listener.onVolumeChanged(clampedVolume));
  }

  public float getVolume() {
    return volume;
  }

  @Override
  public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
    verifyApplicationThread();
    // handleAudioFocus is ignored and the attributes are only stored; media3 passes them to its
    // audio renderers and, when asked, requests and handles audio focus.
    this.audioAttributes = audioAttributes;
  }

  @Override
  public void stop() {
    verifyApplicationThread();
    stopInternal(null);
  }

  public void stopInternal(@Nullable ExoPlaybackException error) {
    PlaybackInfo playbackInfo = this.playbackInfo.copyWithLoadingMediaPeriodId(this.playbackInfo.periodId)
        .copyWithEstimatedPosition();
    playbackInfo.bufferedPositionUs = playbackInfo.positionUs;
    playbackInfo.totalBufferedDurationUs = 0;
    playbackInfo = maskPlaybackState(playbackInfo, STATE_IDLE);
    if (error != null) {
      playbackInfo = playbackInfo.copyWithPlaybackError(error);
    }
    pendingOperationAcks++;
    loadGeneration++;
    internalPlayer.stop(loadGeneration);
    updatePlaybackInfo(playbackInfo, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED, false,
        DISCONTINUITY_REASON_INTERNAL, C.TIME_UNSET, C.INDEX_UNSET);
  }

  @Override
  public void release() {
    if (released) {
      return;
    }
    released = true;
    loadGeneration++;
    internalPlayer.release();
    applicationHandler.removeCallbacksAndMessages(null);
    listeners.release();
    analyticsCollector.release();
    playbackInfo = maskPlaybackState(playbackInfo, STATE_IDLE).copyWithIsLoading(false);
    videoOutput = null;
  }

  // Video output (held only).

  @Override
  public void setVideoSurface(@Nullable Surface surface) {
    verifyApplicationThread();
    removeSurfaceCallbacks();
    setVideoOutputInternal(surface);
    int newSurfaceSize = surface == null ? 0 : C.LENGTH_UNSET;
    maybeNotifySurfaceSizeChanged(newSurfaceSize, newSurfaceSize);
  }

  public void clearVideoSurface() {
    verifyApplicationThread();
    removeSurfaceCallbacks();
    setVideoOutputInternal(null);
    maybeNotifySurfaceSizeChanged(0, 0);
  }

  public void clearVideoSurface(@Nullable Surface surface) {
    verifyApplicationThread();
    if (surface != null && surface == videoOutput) {
      clearVideoSurface();
    }
  }

  /** Nothing to detach: the stand-in registers no SurfaceHolder or TextureView callbacks. */
  public void removeSurfaceCallbacks() {}

  public void setVideoOutputInternal(@Nullable Object videoOutput) {
    this.videoOutput = videoOutput;
  }

  public void maybeNotifySurfaceSizeChanged(int width, int height) {
    if (width != surfaceWidth || height != surfaceHeight) {
      surfaceWidth = width;
      surfaceHeight = height;
      listeners.sendEvent(EVENT_SURFACE_SIZE_CHANGED, listener -> listener.onSurfaceSizeChanged(width, height));
    }
  }

  @Override
  public VideoSize getVideoSize() {
    return videoSize;
  }

  // Timeline and position.

  @Override
  public Timeline getCurrentTimeline() {
    return playbackInfo.timeline;
  }

  @Override
  public Tracks getCurrentTracks() {
    // This is always empty here; media3 returns the tracks its track selector chose for the
    // current period.
    return Tracks.EMPTY;
  }

  @Override
  public int getCurrentMediaItemIndex() {
    int currentWindowIndex = getCurrentWindowIndexInternal(playbackInfo);
    return currentWindowIndex == C.INDEX_UNSET ? 0 : currentWindowIndex;
  }

  public int getCurrentPeriodIndex() {
    if (playbackInfo.timeline.isEmpty()) {
      return maskingPeriodIndex;
    }
    return playbackInfo.timeline.getIndexOfPeriod(playbackInfo.periodId.periodUid);
  }

  @Override
  public long getDuration() {
    Timeline timeline = getCurrentTimeline();
    if (timeline.isEmpty()) {
      return C.TIME_UNSET;
    }
    return timeline.getWindow(getCurrentMediaItemIndex(), window).getDurationMs();
  }

  @Override
  public long getCurrentPosition() {
    return Util.usToMs(getCurrentPositionUsInternal(playbackInfo));
  }

  @Override
  public long getBufferedPosition() {
    if (playbackInfo.timeline.isEmpty()) {
      return maskingWindowPositionMs;
    }
    long positionMs = getCurrentPosition();
    // Once the player is READY or ENDED, the whole item counts as buffered, or only up to the
    // current position when the duration is unknown; media3 reports the loading period's actual
    // buffered position.
    if (playbackInfo.playbackState == STATE_READY || playbackInfo.playbackState == STATE_ENDED) {
      long durationMs = getDuration();
      return durationMs == C.TIME_UNSET ? positionMs : durationMs;
    }
    return Math.max(positionMs, Util.usToMs(playbackInfo.bufferedPositionUs));
  }

  public long getTotalBufferedDuration() {
    return Util.usToMs(playbackInfo.totalBufferedDurationUs);
  }

  public int getCurrentWindowIndexInternal(PlaybackInfo playbackInfo) {
    if (playbackInfo.timeline.isEmpty()) {
      return maskingWindowIndex;
    }
    return playbackInfo.timeline.getPeriodByUid(playbackInfo.periodId.periodUid, period).windowIndex;
  }

  public long getContentPositionInternal(PlaybackInfo playbackInfo) {
    return Util.usToMs(getCurrentPositionUsInternal(playbackInfo));
  }

  public long getCurrentPositionUsInternal(PlaybackInfo playbackInfo) {
    if (playbackInfo.timeline.isEmpty()) {
      return Util.msToUs(maskingWindowPositionMs);
    }
    return playbackInfo.getEstimatedPositionUs();
  }

  public static PlaybackInfo maskPlaybackState(PlaybackInfo playbackInfo, int playbackState) {
    PlaybackInfo newPlaybackInfo = playbackInfo.copyWithPlaybackState(playbackState);
    if (playbackState == STATE_IDLE || playbackState == STATE_ENDED) {
      newPlaybackInfo = newPlaybackInfo.copyWithIsLoading(false);
    }
    return newPlaybackInfo;
  }

  public PlaybackInfo maskTimelineAndPosition(PlaybackInfo playbackInfo, Timeline timeline,
      @Nullable Pair<Object, Long> periodPositionUs) {
    PlaybackInfo newPlaybackInfo = playbackInfo.copyWithTimeline(timeline);
    if (timeline.isEmpty() || periodPositionUs == null) {
      MediaPeriodId placeholder = PlaybackInfo.getDummyPeriodForEmptyTimeline();
      long positionUs = Util.msToUs(maskingWindowPositionMs);
      newPlaybackInfo = newPlaybackInfo.copyWithNewPosition(placeholder, positionUs, positionUs, positionUs, 0)
          .copyWithLoadingMediaPeriodId(placeholder);
      newPlaybackInfo.bufferedPositionUs = newPlaybackInfo.positionUs;
      return newPlaybackInfo;
    }
    Object newPeriodUid = periodPositionUs.first;
    MediaPeriodId newPeriodId = newPeriodUid.equals(playbackInfo.periodId.periodUid)
        ? playbackInfo.periodId : new MediaPeriodId(newPeriodUid);
    long newPositionUs = periodPositionUs.second;
    newPlaybackInfo = newPlaybackInfo.copyWithNewPosition(newPeriodId, newPositionUs, newPositionUs, newPositionUs,
        0).copyWithLoadingMediaPeriodId(newPeriodId);
    // The buffered position always restarts at the new position here; media3 keeps what is already
    // buffered when the period is unchanged and the position stays put or moves forward.
    newPlaybackInfo.bufferedPositionUs = newPositionUs;
    return newPlaybackInfo;
  }

  @Nullable
  public Pair<Object, Long> maskWindowPositionMsOrGetPeriodPositionUs(Timeline timeline, int windowIndex,
      long windowPositionMs) {
    if (timeline.isEmpty()) {
      maskingWindowIndex = windowIndex;
      maskingWindowPositionMs = windowPositionMs == C.TIME_UNSET ? 0 : windowPositionMs;
      maskingPeriodIndex = 0;
      return null;
    }
    if (windowIndex == C.INDEX_UNSET || windowIndex >= timeline.getWindowCount()) {
      windowIndex = timeline.getFirstWindowIndex(shuffleModeEnabled);
      windowPositionMs = timeline.getWindow(windowIndex, window).getDefaultPositionMs();
    }
    return timeline.getPeriodPositionUs(window, period, windowIndex, Util.msToUs(windowPositionMs));
  }

  private Timeline createMaskingTimeline() {
    return new PlaylistTimeline(mediaSourceHolderSnapshots, shuffleOrder);
  }

  // State changes and their events.

  public void updatePlaybackInfo(PlaybackInfo playbackInfo, int timelineChangeReason,
      boolean positionDiscontinuity, int positionDiscontinuityReason, long discontinuityWindowStartPositionUs,
      int oldMaskingMediaItemIndex) {
    PlaybackInfo previousPlaybackInfo = this.playbackInfo;
    this.playbackInfo = playbackInfo;
    boolean timelineChanged = !previousPlaybackInfo.timeline.equals(playbackInfo.timeline);
    MediaItem previousMediaItem = currentMediaItemOf(previousPlaybackInfo);
    MediaItem newMediaItem = currentMediaItemOf(playbackInfo);
    boolean mediaItemTransitioned = !Objects.equals(previousMediaItem, newMediaItem)
        || (previousPlaybackInfo.timeline.isEmpty() != playbackInfo.timeline.isEmpty());

    if (timelineChanged) {
      listeners.queueEvent(EVENT_TIMELINE_CHANGED,
          listener -> listener.onTimelineChanged(playbackInfo.timeline, timelineChangeReason));
    }
    if (positionDiscontinuity) {
      // These hold only the item index and the position, and the other argument is null; media3
      // fills each PositionInfo from the timelines with the window and period uids, the media
      // item, the period index and the content position.
      PositionInfo oldPosition = new PositionInfo(null, oldMaskingMediaItemIndex,
          Util.usToMs(previousPlaybackInfo.positionUs));
      PositionInfo newPosition = new PositionInfo(null, getCurrentMediaItemIndex(), getCurrentPosition());
      listeners.queueEvent(EVENT_POSITION_DISCONTINUITY,
          listener -> listener.onPositionDiscontinuity(oldPosition, newPosition, positionDiscontinuityReason));
    }
    // A transition is reported only when the media item changes or the timeline's emptiness
    // changes, and always with reason PLAYLIST_CHANGED; media3 picks the reason (auto, seek,
    // repeat or playlist change) and also reports a repeat of the same item, which endOfItem's
    // repeat path does not produce here.
    if (mediaItemTransitioned) {
      listeners.queueEvent(EVENT_MEDIA_ITEM_TRANSITION,
          listener -> listener.onMediaItemTransition(newMediaItem, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED));
    }
    if (previousPlaybackInfo.playbackError != playbackInfo.playbackError) {
      listeners.queueEvent(EVENT_PLAYER_ERROR, listener -> listener.onPlayerErrorChanged(playbackInfo.playbackError));
      if (playbackInfo.playbackError != null) {
        listeners.queueEvent(EVENT_PLAYER_ERROR, listener -> listener.onPlayerError(playbackInfo.playbackError));
      }
    }
    if (previousPlaybackInfo.isLoading != playbackInfo.isLoading) {
      listeners.queueEvent(EVENT_IS_LOADING_CHANGED, listener -> listener.onIsLoadingChanged(playbackInfo.isLoading));
    }
    if (previousPlaybackInfo.playbackState != playbackInfo.playbackState) {
      listeners.queueEvent(EVENT_PLAYBACK_STATE_CHANGED,
          listener -> listener.onPlaybackStateChanged(playbackInfo.playbackState));
    }
    if (previousPlaybackInfo.playWhenReady != playbackInfo.playWhenReady) {
      listeners.queueEvent(EVENT_PLAY_WHEN_READY_CHANGED,
          listener -> listener.onPlayWhenReadyChanged(playbackInfo.playWhenReady,
              playbackInfo.playWhenReadyChangeReason));
    }
    if (previousPlaybackInfo.playbackSuppressionReason != playbackInfo.playbackSuppressionReason) {
      listeners.queueEvent(EVENT_PLAYBACK_SUPPRESSION_REASON_CHANGED,
          listener -> listener.onPlaybackSuppressionReasonChanged(playbackInfo.playbackSuppressionReason));
    }
    if (previousPlaybackInfo.isPlaying() != playbackInfo.isPlaying()) {
      listeners.queueEvent(EVENT_IS_PLAYING_CHANGED, listener -> listener.onIsPlayingChanged(playbackInfo.isPlaying()));
    }
    if (!previousPlaybackInfo.playbackParameters.equals(playbackInfo.playbackParameters)) {
      listeners.queueEvent(EVENT_PLAYBACK_PARAMETERS_CHANGED,
          listener -> listener.onPlaybackParametersChanged(playbackInfo.playbackParameters));
    }
    // Only the events queued above are sent; media3 also reports changes to tracks, media metadata
    // and available commands in the same flush.
    listeners.flushEvents();
    internalPlayer.playing = playbackInfo.isPlaying();
    // media3 ends an item when its renderers finish; here each update re-arms a timer for the
    // remaining time divided by speed. For example, a duration of 10000 ms at position 4000 ms and
    // speed 2 gives 3000 ms.
    applicationHandler.removeCallbacks(endOfItem);
    long durationMs = getDuration();
    if (playbackInfo.isPlaying() && durationMs != C.TIME_UNSET) {
      long remainingMs = Math.max(0, durationMs - getCurrentPosition());
      applicationHandler.postDelayed(endOfItem, (long) (remainingMs / playbackInfo.playbackParameters.speed));
    }
  }

  /** At the end of an item of known duration: ENDED, or the start again under a repeat mode. */
  private final Runnable endOfItem = () -> {
    boolean repeat = repeatMode != REPEAT_MODE_OFF;
    long positionUs = repeat ? 0 : Util.msToUs(getDuration());
    PlaybackInfo info = playbackInfo.copyWithNewPosition(playbackInfo.periodId, positionUs, positionUs, positionUs, 0);
    if (repeat) {
      updatePlaybackInfo(info, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED, true, DISCONTINUITY_REASON_AUTO_TRANSITION, 0,
          getCurrentMediaItemIndex());
    } else {
      updatePlaybackInfo(maskPlaybackState(info, STATE_ENDED), TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED, false,
          DISCONTINUITY_REASON_INTERNAL, C.TIME_UNSET, C.INDEX_UNSET);
    }
  };

  @Nullable
  private MediaItem currentMediaItemOf(PlaybackInfo playbackInfo) {
    if (playbackInfo.timeline.isEmpty()) {
      return null;
    }
    int windowIndex = playbackInfo.timeline.getPeriodByUid(playbackInfo.periodId.periodUid, period).windowIndex;
    return playbackInfo.timeline.getWindow(windowIndex, window).mediaItem;
  }

  // Results of ExoPlayerImplInternal's loads, on the application thread.

  private void handleLoadCompleted(int generation) {
    if (released || generation != loadGeneration) {
      return;
    }
    PlaybackInfo info = playbackInfo;
    if (info.playbackState == STATE_IDLE) {
      return;
    }
    int newState = ExoPlayerImplInternal.playerStateAfterLoad(info.timeline);
    PlaybackInfo newPlaybackInfo = info.copyWithEstimatedPosition().copyWithIsLoading(false)
        .copyWithPlaybackState(newState);
    newPlaybackInfo.bufferedPositionUs = newPlaybackInfo.positionUs;
    newPlaybackInfo.totalBufferedDurationUs = 0;
    updatePlaybackInfo(newPlaybackInfo, TIMELINE_CHANGE_REASON_SOURCE_UPDATE, false, DISCONTINUITY_REASON_INTERNAL,
        C.TIME_UNSET, C.INDEX_UNSET);
  }

  private void handleDurationKnown(int generation, MediaSource source, long durationUs) {
    if (released || generation != loadGeneration) {
      return;
    }
    for (MediaSourceHolderSnapshot holder : mediaSourceHolderSnapshots) {
      if (holder.mediaSource == source) {
        boolean live = durationUs == C.TIME_UNSET;
        holder.timeline = new SinglePeriodTimeline(durationUs, !live, live, live, null, source.getMediaItem());
      }
    }
    updatePlaybackInfo(playbackInfo.copyWithEstimatedPosition().copyWithTimeline(createMaskingTimeline()),
        TIMELINE_CHANGE_REASON_SOURCE_UPDATE, false, DISCONTINUITY_REASON_INTERNAL, C.TIME_UNSET, C.INDEX_UNSET);
  }

  private void handleLoadError(int generation, Exception error) {
    if (released || generation != loadGeneration) {
      return;
    }
    ExoPlaybackException playbackError = error instanceof IOException
        ? ExoPlaybackException.createForSource((IOException) error, errorCodeFor((IOException) error))
        : ExoPlaybackException.createForUnexpected(
            error instanceof RuntimeException ? (RuntimeException) error : new RuntimeException(error),
            PlaybackException.ERROR_CODE_UNSPECIFIED);
    PlaybackInfo newPlaybackInfo = playbackInfo.copyWithEstimatedPosition().copyWithPlaybackError(playbackError);
    newPlaybackInfo = maskPlaybackState(newPlaybackInfo, STATE_IDLE);
    loadGeneration++;
    internalPlayer.stop(loadGeneration);
    updatePlaybackInfo(newPlaybackInfo, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED, false,
        DISCONTINUITY_REASON_INTERNAL, C.TIME_UNSET, C.INDEX_UNSET);
  }

  /** The PlaybackException error code media3 gives a source's IOException. */
  static int errorCodeFor(IOException error) {
    if (error instanceof DataSourceException) {
      return ((DataSourceException) error).reason;
    }
    if (error instanceof ParserException) {
      // Every parser error counts as malformed here; media3 gives the matching UNSUPPORTED code
      // when the ParserException says the content is not malformed.
      return ((ParserException) error).dataType == C.DATA_TYPE_MANIFEST
          ? PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
          : PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED;
    }
    if (error instanceof FileNotFoundException) {
      return PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND;
    }
    return PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
  }
}
