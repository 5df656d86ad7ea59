/*
 * Stand-in for media3's androidx.media3.exoplayer.audio.AudioOutputProvider, written for this
 * project: only the members the app's code implements and reaches (media3 is not served here).
 */
package androidx.media3.exoplayer.audio;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;
import androidx.media3.common.util.Clock;

public interface AudioOutputProvider {

  /** Listener for provider events. */
  interface Listener {
    void onFormatSupportChanged();
  }

  /** An audio format and its output preferences. */
  final class FormatConfig {
    public final Format format;
    public final AudioAttributes audioAttributes;
    public final int audioSessionId;
    public final boolean enablePlaybackParameters;

    public FormatConfig(Format format, AudioAttributes audioAttributes, int audioSessionId,
        boolean enablePlaybackParameters) {
      this.format = format;
      this.audioAttributes = audioAttributes;
      this.audioSessionId = audioSessionId;
      this.enablePlaybackParameters = enablePlaybackParameters;
    }
  }

  /** The configuration of one AudioOutput. */
  final class OutputConfig {
    public final int encoding;
    public final int sampleRate;
    public final int channelConfig;
    public final boolean isTunneling;
    public final boolean isOffload;
    public final int bufferSize;
    public final AudioAttributes audioAttributes;
    public final int audioSessionId;
    public final boolean usePlaybackParameters;

    public OutputConfig(int encoding, int sampleRate, int channelConfig, boolean isTunneling, boolean isOffload,
        int bufferSize, AudioAttributes audioAttributes, int audioSessionId, boolean usePlaybackParameters) {
      this.encoding = encoding;
      this.sampleRate = sampleRate;
      this.channelConfig = channelConfig;
      this.isTunneling = isTunneling;
      this.isOffload = isOffload;
      this.bufferSize = bufferSize;
      this.audioAttributes = audioAttributes;
      this.audioSessionId = audioSessionId;
      this.usePlaybackParameters = usePlaybackParameters;
    }
  }

  /** The level of support for a format. */
  final class FormatSupport {
    public final int supportLevel;

    public FormatSupport(int supportLevel) {
      this.supportLevel = supportLevel;
    }
  }

  /** Thrown when a format can't be configured. */
  final class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
      super(message);
    }
  }

  /** Thrown when an output can't be created. */
  final class InitializationException extends Exception {
    public InitializationException(Throwable cause) {
      super(cause);
    }
  }

  int FORMAT_SUPPORTED_DIRECTLY = 2;
  int FORMAT_UNSUPPORTED = 0;

  FormatSupport getFormatSupport(FormatConfig formatConfig);

  OutputConfig getOutputConfig(FormatConfig formatConfig) throws ConfigurationException;

  AudioOutput getAudioOutput(OutputConfig config) throws InitializationException;

  void addListener(Listener listener);

  void setClock(Clock clock);

  void release();
}
