/*
 * Stand-in for media3's androidx.media3.common.Player, written for this project: only the members
 * the app's code and the stand-in player use (media3 is not served here).
 */
package androidx.media3.common;

import android.view.Surface;
import androidx.annotation.Nullable;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import java.util.List;

public interface Player {
  int STATE_IDLE = 1;
  int STATE_BUFFERING = 2;
  int STATE_READY = 3;
  int STATE_ENDED = 4;

  int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;
  int PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY = 3;
  int PLAYBACK_SUPPRESSION_REASON_NONE = 0;

  int REPEAT_MODE_OFF = 0;
  int REPEAT_MODE_ONE = 1;
  int REPEAT_MODE_ALL = 2;

  int DISCONTINUITY_REASON_AUTO_TRANSITION = 0;
  int DISCONTINUITY_REASON_SEEK = 1;
  int DISCONTINUITY_REASON_REMOVE = 4;
  int DISCONTINUITY_REASON_INTERNAL = 5;

  int TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED = 0;
  int TIMELINE_CHANGE_REASON_SOURCE_UPDATE = 1;

  int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;

  int EVENT_TIMELINE_CHANGED = 0;
  int EVENT_MEDIA_ITEM_TRANSITION = 1;
  int EVENT_TRACKS_CHANGED = 2;
  int EVENT_IS_LOADING_CHANGED = 3;
  int EVENT_PLAYBACK_STATE_CHANGED = 4;
  int EVENT_PLAY_WHEN_READY_CHANGED = 5;
  int EVENT_PLAYBACK_SUPPRESSION_REASON_CHANGED = 6;
  int EVENT_IS_PLAYING_CHANGED = 7;
  int EVENT_REPEAT_MODE_CHANGED = 8;
  int EVENT_SHUFFLE_MODE_ENABLED_CHANGED = 9;
  int EVENT_PLAYER_ERROR = 10;
  int EVENT_POSITION_DISCONTINUITY = 11;
  int EVENT_PLAYBACK_PARAMETERS_CHANGED = 12;
  int EVENT_AVAILABLE_COMMANDS_CHANGED = 13;
  int EVENT_MEDIA_METADATA_CHANGED = 14;
  int EVENT_VOLUME_CHANGED = 22;
  int EVENT_VIDEO_SIZE_CHANGED = 25;
  int EVENT_RENDERED_FIRST_FRAME = 26;
  int EVENT_CUES = 27;
  int EVENT_SKIP_SILENCE_ENABLED_CHANGED = 23;
  int EVENT_SURFACE_SIZE_CHANGED = 24;

  int COMMAND_PLAY_PAUSE = 1;
  int COMMAND_PREPARE = 2;
  int COMMAND_STOP = 3;
  int COMMAND_SEEK_TO_DEFAULT_POSITION = 4;
  int COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM = 5;
  int COMMAND_SEEK_TO_MEDIA_ITEM = 10;
  int COMMAND_SET_SPEED_AND_PITCH = 13;
  int COMMAND_GET_CURRENT_MEDIA_ITEM = 16;
  int COMMAND_GET_TIMELINE = 17;
  int COMMAND_SET_REPEAT_MODE = 15;
  int COMMAND_SET_VOLUME = 24;
  int COMMAND_SET_VIDEO_SURFACE = 27;
  int COMMAND_RELEASE = 32;

  /** The events reported in one onEvents call. */
  final class Events {
    private final FlagSet flags;

    public Events(FlagSet flags) {
      this.flags = flags;
    }

    public boolean contains(int event) {
      return flags.contains(event);
    }

    public boolean containsAny(int... events) {
      for (int event : events) {
        if (flags.contains(event)) {
          return true;
        }
      }
      return false;
    }

    public int size() {
      return flags.size();
    }

    public int get(int index) {
      return flags.get(index);
    }
  }

  /** A set of player commands. */
  final class Commands {
    public static final Commands EMPTY = new Builder().build();

    public final FlagSet flags;

    private Commands(FlagSet flags) {
      this.flags = flags;
    }

    public boolean contains(int command) {
      return flags.contains(command);
    }

    public static final class Builder {
      private final FlagSet.Builder flagsBuilder = new FlagSet.Builder();

      public Builder add(int command) {
        flagsBuilder.add(command);
        return this;
      }

      public Builder addAll(int... commands) {
        for (int command : commands) {
          flagsBuilder.add(command);
        }
        return this;
      }

      public Commands build() {
        return new Commands(flagsBuilder.build());
      }
    }
  }

  /** A position of the player, as onPositionDiscontinuity reports it. */
  final class PositionInfo {
    @Nullable public final Object windowUid;
    public final int mediaItemIndex;
    public final long positionMs;

    /**
     * Media3's PositionInfo also carries the media item, the period uid and index, the content
     * position and ad indices; this one holds only three values.
     */
    public PositionInfo(@Nullable Object windowUid, int mediaItemIndex, long positionMs) {
      this.windowUid = windowUid;
      this.mediaItemIndex = mediaItemIndex;
      this.positionMs = positionMs;
    }
  }

  /** Player callbacks; every one does nothing unless overridden. */
  interface Listener {
    default void onEvents(Player player, Events events) {}

    default void onTimelineChanged(Timeline timeline, int reason) {}

    default void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {}

    default void onTracksChanged(Tracks tracks) {}

    default void onIsLoadingChanged(boolean isLoading) {}

    default void onPlaybackStateChanged(int playbackState) {}

    default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}

    default void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {}

    default void onIsPlayingChanged(boolean isPlaying) {}

    default void onRepeatModeChanged(int repeatMode) {}

    default void onPlayerError(PlaybackException error) {}

    default void onPlayerErrorChanged(@Nullable PlaybackException error) {}

    default void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {}

    default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

    default void onVolumeChanged(float volume) {}

    default void onVideoSizeChanged(VideoSize videoSize) {}

    default void onSurfaceSizeChanged(int width, int height) {}

    default void onRenderedFirstFrame() {}

    default void onCues(CueGroup cueGroup) {}

    @Deprecated
    default void onCues(List<Cue> cues) {}

    default void onMediaMetadataChanged(MediaMetadata mediaMetadata) {}

    default void onAudioAttributesChanged(AudioAttributes audioAttributes) {}

    default void onMetadata(Metadata metadata) {}

    default void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {}
  }

  android.os.Looper getApplicationLooper();

  void addListener(Listener listener);

  void removeListener(Listener listener);

  void prepare();

  int getPlaybackState();

  void setPlayWhenReady(boolean playWhenReady);

  boolean getPlayWhenReady();

  boolean isPlaying();

  void seekTo(int mediaItemIndex, long positionMs);

  void setRepeatMode(int repeatMode);

  void setPlaybackParameters(PlaybackParameters playbackParameters);

  void setVolume(float volume);

  void setVideoSurface(@Nullable Surface surface);

  void stop();

  void release();

  Timeline getCurrentTimeline();

  Tracks getCurrentTracks();

  int getCurrentMediaItemIndex();

  long getDuration();

  long getCurrentPosition();

  long getBufferedPosition();

  VideoSize getVideoSize();

}
