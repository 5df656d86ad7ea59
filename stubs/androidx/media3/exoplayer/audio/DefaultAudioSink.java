/*
 * Stand-in for media3's androidx.media3.exoplayer.audio.DefaultAudioSink, written for this project:
 * only the members the app's code calls or reaches (media3 is not served here). It keeps the
 * sink's settings and its configured format; nothing drives it, so it plays nothing: buffers are
 * taken as handled and dropped. The fields the app's code writes directly are public.
 */
package androidx.media3.exoplayer.audio;

import android.content.Context;
import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.analytics.PlayerId;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public final class DefaultAudioSink implements AudioSink {
  public static final int OUTPUT_MODE_PCM = 0;

  /** The audio processors applied to PCM input. */
  public interface AudioProcessorChain {
    AudioProcessor[] getAudioProcessors();
  }

  /** The default chain: the given processors in order. */
  public static class DefaultAudioProcessorChain implements AudioProcessorChain {
    private final AudioProcessor[] audioProcessors;

    public DefaultAudioProcessorChain(AudioProcessor... audioProcessors) {
      this.audioProcessors = audioProcessors;
    }

    @Override
    public AudioProcessor[] getAudioProcessors() {
      return audioProcessors;
    }
  }

  /** Computes AudioTrack buffer sizes. */
  public interface AudioTrackBufferSizeProvider {
    int getBufferSizeInBytes(int minBufferSizeInBytes, int encoding, int outputMode, int pcmFrameSize,
        int sampleRate, int bitrate, double maxAudioTrackPlaybackSpeed);
  }

  /** Tells which formats can play in offload mode. */
  public interface AudioOffloadSupportProvider {
    AudioOffloadSupport getAudioOffloadSupport(Format format, AudioAttributes audioAttributes);
  }

  /** Builder of the sink. */
  public static final class Builder {
    private final Context context;
    private AudioProcessorChain audioProcessorChain = new DefaultAudioProcessorChain();
    private boolean enableAudioOutputPlaybackParameters;
    @Nullable private AudioOutputProvider audioOutputProvider;

    public Builder(Context context) {
      this.context = context;
    }

    public Builder setAudioProcessorChain(AudioProcessorChain audioProcessorChain) {
      this.audioProcessorChain = audioProcessorChain;
      return this;
    }

    public Builder setEnableAudioOutputPlaybackParameters(boolean enableAudioOutputPlaybackParameters) {
      this.enableAudioOutputPlaybackParameters = enableAudioOutputPlaybackParameters;
      return this;
    }

    public Builder setAudioOutputProvider(AudioOutputProvider audioOutputProvider) {
      this.audioOutputProvider = audioOutputProvider;
      return this;
    }

    public DefaultAudioSink build() {
      if (audioOutputProvider == null) {
        audioOutputProvider = new AudioTrackAudioOutputProvider.Builder(context).build();
      }
      return new DefaultAudioSink(this);
    }
  }

  /**
   * The sink's listener on its current AudioOutput. media3 makes it an inner class; the app's code
   * reaches its sink, so here it is a nested class holding the sink in a public field.
   */
  public static final class AudioOutputListener implements AudioOutput.Listener {
    public final DefaultAudioSink sink;
    public final AudioOutputProvider.OutputConfig outputConfig;

    public AudioOutputListener(DefaultAudioSink sink, AudioOutputProvider.OutputConfig outputConfig) {
      this.sink = sink;
      this.outputConfig = outputConfig;
    }

    // Nothing drives the stand-in's outputs, so no event reaches these.
    @Override
    public void onPositionAdvancing(long playoutStartSystemTimeMs) {}

    @Override
    public void onUnderrun() {}

    @Override
    public void onReleased() {}
  }

  /**
   * The sink's listener on its AudioOutputProvider. media3 makes it a lambda capturing the sink;
   * the app's code reaches that sink, so here it is a nested class holding it in a public field.
   */
  public static final class AudioOutputProviderListener implements AudioOutputProvider.Listener {
    public final DefaultAudioSink sink;

    public AudioOutputProviderListener(DefaultAudioSink sink) {
      this.sink = sink;
    }

    @Override
    public void onFormatSupportChanged() {}
  }

  /** The configuration of the sink's current output (media3 keeps it private). */
  public static final class Configuration {
    public final int outputPcmFrameSize;
    public final AudioOutputProvider.OutputConfig outputConfig;

    public Configuration(int outputPcmFrameSize, AudioOutputProvider.OutputConfig outputConfig) {
      this.outputPcmFrameSize = outputPcmFrameSize;
      this.outputConfig = outputConfig;
    }
  }

  /** The number of AudioOutputs being released. */
  public static final AtomicInteger pendingReleaseCount = new AtomicInteger();

  public final AudioProcessorChain audioProcessorChain;
  public final boolean enableAudioOutputPlaybackParameters;
  public final AudioOutputProvider audioOutputProvider;
  public boolean startMediaTimeUsNeedsSync;
  public PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
  @Nullable public PlayerId playerId;
  public Listener listener;
  public AudioOutputListener audioOutputListener;
  public Configuration configuration;
  public AudioOutput audioOutput;
  public long lastFeedElapsedRealtimeMs;
  public boolean handledOffloadOnPresentationEnded;
  /** Skipped silence not yet reported to the listener (the app's code reports it). */
  public long accumulatedSkippedSilenceDurationUs;
  @Nullable private Format inputFormat;
  private AudioAttributes audioAttributes = AudioAttributes.DEFAULT;
  private int audioSessionId;
  private int offloadMode;
  private float volume = 1f;
  private boolean skipSilenceEnabled;
  private boolean tunneling;
  public boolean playing;
  private boolean ended;

  private DefaultAudioSink(Builder builder) {
    this.audioProcessorChain = builder.audioProcessorChain;
    this.enableAudioOutputPlaybackParameters = builder.enableAudioOutputPlaybackParameters;
    this.audioOutputProvider = builder.audioOutputProvider;
  }

  @Override
  public void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public void setPlayerId(@Nullable PlayerId playerId) {
    this.playerId = playerId;
  }

  @Override
  public boolean supportsFormat(Format format) {
    return getFormatSupport(format) != SINK_FORMAT_UNSUPPORTED;
  }

  @Override
  public int getFormatSupport(Format format) {
    return MimeTypes.AUDIO_RAW.equals(format.sampleMimeType) && format.pcmEncoding == C.ENCODING_PCM_16BIT
        ? SINK_FORMAT_SUPPORTED_DIRECTLY : SINK_FORMAT_UNSUPPORTED;
  }

  @Override
  public AudioOffloadSupport getFormatOffloadSupport(Format format) {
    return AudioOffloadSupport.DEFAULT_UNSUPPORTED;
  }

  @Override
  public long getCurrentPositionUs(boolean sourceEnded) {
    return CURRENT_POSITION_NOT_SET;
  }

  @Override
  public void configure(Format inputFormat, @Nullable int[] outputChannels) throws ConfigurationException {
    if (!supportsFormat(inputFormat)) {
      throw new ConfigurationException("Unsupported format: " + inputFormat, inputFormat);
    }
    this.inputFormat = inputFormat;
  }

  @Override
  public void play() {
    playing = true;
  }

  @Override
  public void handleDiscontinuity() {
    startMediaTimeUsNeedsSync = true;
  }

  @Override
  public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount) {
    buffer.position(buffer.limit());
    return true;
  }

  @Override
  public void playToEndOfStream() {
    ended = true;
  }

  @Override
  public boolean isEnded() {
    return ended;
  }

  @Override
  public boolean hasPendingData() {
    return false;
  }

  @Override
  public void setPlaybackParameters(PlaybackParameters playbackParameters) {
    this.playbackParameters = playbackParameters;
  }

  @Override
  public PlaybackParameters getPlaybackParameters() {
    return playbackParameters;
  }

  @Override
  public void setSkipSilenceEnabled(boolean skipSilenceEnabled) {
    this.skipSilenceEnabled = skipSilenceEnabled;
  }

  @Override
  public void setAudioAttributes(AudioAttributes audioAttributes) {
    this.audioAttributes = audioAttributes;
  }

  @Override
  public void setAudioSessionId(int audioSessionId) {
    this.audioSessionId = audioSessionId;
  }

  @Override
  public long getAudioTrackBufferSizeUs() {
    return C.TIME_UNSET;
  }

  @Override
  public void enableTunnelingV21() {
    tunneling = true;
  }

  @Override
  public void disableTunneling() {
    tunneling = false;
  }

  @Override
  public void setOffloadMode(int offloadMode) {
    this.offloadMode = offloadMode;
  }

  @Override
  public void setVolume(float volume) {
    this.volume = volume;
  }

  @Override
  public void pause() {
    playing = false;
  }

  @Override
  public void flush() {
    ended = false;
  }

  @Override
  public void reset() {
    flush();
    inputFormat = null;
    playing = false;
  }
}
