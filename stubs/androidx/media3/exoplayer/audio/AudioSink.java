/*
 * Stand-in for media3's androidx.media3.exoplayer.audio.AudioSink, written for this project: the
 * members the app's code implements and reaches, in the form of the media3 release the app was
 * built against (media3 is not served here; the stand-in player drives no sink).
 */
package androidx.media3.exoplayer.audio;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.exoplayer.analytics.PlayerId;
import java.nio.ByteBuffer;

public interface AudioSink {

  /** Listener for sink events (the audio renderer). */
  interface Listener {}

  /** The configuration of an audio track (or AudioOutput). */
  final class AudioTrackConfig {
    public final int encoding;
    public final int sampleRate;
    public final int channelConfig;
    public final boolean tunneling;
    public final boolean offload;
    public final int bufferSize;

    public AudioTrackConfig(int encoding, int sampleRate, int channelConfig, boolean tunneling, boolean offload,
        int bufferSize) {
      this.encoding = encoding;
      this.sampleRate = sampleRate;
      this.channelConfig = channelConfig;
      this.tunneling = tunneling;
      this.offload = offload;
      this.bufferSize = bufferSize;
    }
  }

  /** Thrown when a failure occurs configuring the sink. */
  final class ConfigurationException extends Exception {
    public final Format format;

    public ConfigurationException(String message, Format format) {
      super(message);
      this.format = format;
    }
  }

  /** Thrown when a failure occurs initializing the sink. */
  final class InitializationException extends Exception {
    public final Format format;

    public InitializationException(String message, Format format, @Nullable Throwable cause) {
      super(message, cause);
      this.format = format;
    }
  }

  /** Thrown when a failure occurs writing to the sink. */
  final class WriteException extends Exception {
    public final int errorCode;
    public final Format format;

    public WriteException(int errorCode, Format format) {
      super("AudioTrack write failed: " + errorCode);
      this.errorCode = errorCode;
      this.format = format;
    }
  }

  int SINK_FORMAT_SUPPORTED_DIRECTLY = 2;
  int SINK_FORMAT_UNSUPPORTED = 0;
  long CURRENT_POSITION_NOT_SET = Long.MIN_VALUE;

  void setListener(Listener listener);

  void setPlayerId(@Nullable PlayerId playerId);

  boolean supportsFormat(Format format);

  int getFormatSupport(Format format);

  AudioOffloadSupport getFormatOffloadSupport(Format format);

  long getCurrentPositionUs(boolean sourceEnded);

  void configure(Format inputFormat, @Nullable int[] outputChannels) throws ConfigurationException;

  void play();

  void handleDiscontinuity();

  boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount)
      throws InitializationException, WriteException;

  void playToEndOfStream() throws WriteException;

  boolean isEnded();

  boolean hasPendingData();

  void setPlaybackParameters(PlaybackParameters playbackParameters);

  PlaybackParameters getPlaybackParameters();

  void setSkipSilenceEnabled(boolean skipSilenceEnabled);

  void setAudioAttributes(AudioAttributes audioAttributes);

  void setAudioSessionId(int audioSessionId);

  long getAudioTrackBufferSizeUs();

  void enableTunnelingV21();

  void disableTunneling();

  void setOffloadMode(int offloadMode);

  void setVolume(float volume);

  void pause();

  void flush();

  void reset();
}
