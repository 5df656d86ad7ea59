/*
 * Stand-in for media3's androidx.media3.exoplayer.audio.AudioTrackAudioOutputProvider, written for
 * this project: only the members the app's code calls (media3 is not served here). It plays PCM
 * only (no passthrough or offload): the output config is media3's for PCM, the buffer size comes
 * from the buffer-size provider, and each output is an AudioTrack in stream mode.
 */
package androidx.media3.exoplayer.audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioTrack;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.Util;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds PCM-only AudioTrack outputs. Unlike media3's provider, only mono or stereo input gets a
 * config, and the context and offload-support provider given to the builder go unused. Each
 * AudioTrack is also built without the config's audio attributes or session id.
 */
public final class AudioTrackAudioOutputProvider implements AudioOutputProvider {

  /** Builder of the provider. */
  public static final class Builder {
    @Nullable private final Context context;
    private DefaultAudioSink.AudioOffloadSupportProvider audioOffloadSupportProvider;
    private DefaultAudioSink.AudioTrackBufferSizeProvider bufferSizeProvider;

    public Builder(@Nullable Context context) {
      this.context = context != null ? context.getApplicationContext() : null;
      this.bufferSizeProvider = new DefaultAudioTrackBufferSizeProvider.Builder().build();
      this.audioOffloadSupportProvider = new DefaultAudioOffloadSupportProvider();
    }

    public Builder setAudioOffloadSupportProvider(DefaultAudioSink.AudioOffloadSupportProvider provider) {
      this.audioOffloadSupportProvider = provider;
      return this;
    }

    public Builder setAudioTrackBufferSizeProvider(DefaultAudioSink.AudioTrackBufferSizeProvider bufferSizeProvider) {
      this.bufferSizeProvider = bufferSizeProvider;
      return this;
    }

    public AudioTrackAudioOutputProvider build() {
      return new AudioTrackAudioOutputProvider(this);
    }
  }

  /**
   * The provider's listener for its outputs' capability changes. An inner class in media3; static
   * here, with the provider it belongs to in {@code provider}, because the app's code reads both.
   */
  public static final class CapabilityChangeListener implements AudioTrackAudioOutput.CapabilityChangeListener {
    public final AudioTrackAudioOutputProvider provider;

    public CapabilityChangeListener(AudioTrackAudioOutputProvider provider) {
      this.provider = provider;
    }

    @Override
    public void onRecoverableWriteError() {}

    @Override
    public void onRoutedDeviceChanged(AudioDeviceInfo routedDevice) {
      AudioCapabilitiesReceiver receiver = provider.audioCapabilitiesReceiver;
      if (receiver != null && !routedDevice.equals(receiver.routedDevice)) {
        receiver.routedDevice = routedDevice;
        receiver.onNewAudioCapabilities(
            AudioCapabilities.getCapabilitiesInternal(receiver.context, receiver.audioAttributes, routedDevice));
      }
    }
  }

  /** The capabilities receiver; the stand-in (PCM only) creates none, so it stays null. */
  @Nullable public AudioCapabilitiesReceiver audioCapabilitiesReceiver;
  private final DefaultAudioSink.AudioTrackBufferSizeProvider bufferSizeProvider;
  private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
  private Clock clock = Clock.DEFAULT;

  private AudioTrackAudioOutputProvider(Builder builder) {
    this.bufferSizeProvider = builder.bufferSizeProvider;
  }

  @Override
  public FormatSupport getFormatSupport(FormatConfig formatConfig) {
    Format format = formatConfig.format;
    return new FormatSupport(MimeTypes.AUDIO_RAW.equals(format.sampleMimeType)
        && format.pcmEncoding == C.ENCODING_PCM_16BIT ? FORMAT_SUPPORTED_DIRECTLY : FORMAT_UNSUPPORTED);
  }

  @Override
  public OutputConfig getOutputConfig(FormatConfig formatConfig) throws ConfigurationException {
    Format format = formatConfig.format;
    if (!MimeTypes.AUDIO_RAW.equals(format.sampleMimeType)) {
      throw new ConfigurationException("Unable to configure passthrough for: " + format);
    }
    int channelConfig = format.channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO
        : format.channelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_INVALID;
    if (channelConfig == AudioFormat.CHANNEL_INVALID) {
      throw new ConfigurationException("Invalid output channel config for: " + format);
    }
    int frameSize = Util.getPcmFrameSize(format.pcmEncoding, format.channelCount);
    int minBufferSize = AudioTrack.getMinBufferSize(format.sampleRate, channelConfig, format.pcmEncoding);
    boolean usePlaybackParameters = formatConfig.enablePlaybackParameters;
    int bufferSize = bufferSizeProvider.getBufferSizeInBytes(minBufferSize, format.pcmEncoding,
        DefaultAudioSink.OUTPUT_MODE_PCM, frameSize, format.sampleRate, format.bitrate, usePlaybackParameters ? 8.0 : 1.0);
    return new OutputConfig(format.pcmEncoding, format.sampleRate, channelConfig, false, false, bufferSize,
        formatConfig.audioAttributes, formatConfig.audioSessionId, usePlaybackParameters);
  }

  @Override
  public AudioOutput getAudioOutput(OutputConfig config) throws InitializationException {
    try {
      AudioTrack audioTrack = new AudioTrack.Builder()
          .setAudioFormat(new AudioFormat.Builder().setSampleRate(config.sampleRate)
              .setChannelMask(config.channelConfig).setEncoding(config.encoding).build())
          .setTransferMode(AudioTrack.MODE_STREAM)
          .setBufferSizeInBytes(config.bufferSize)
          .build();
      return new AudioTrackAudioOutput(audioTrack);
    } catch (RuntimeException e) {
      throw new InitializationException(e);
    }
  }

  @Override
  public void addListener(Listener listener) {
    listeners.addIfAbsent(listener);
  }

  @Override
  public void setClock(Clock clock) {
    // The clock is stored, but nothing in this stub reads it.
    this.clock = clock;
  }

  @Override
  public void release() {
    // This only drops the listeners in this stub.
    listeners.clear();
  }
}
