/*
 * Stand-in for media3's androidx.media3.exoplayer.audio.DefaultAudioTrackBufferSizeProvider, written
 * for this project: only the members the app's code calls (media3 is not served here). The PCM
 * sizing is media3's: four times the platform minimum, kept between the minimum and maximum PCM
 * buffer durations, scaled by the highest playback speed and never below the platform minimum.
 */
package androidx.media3.exoplayer.audio;

public class DefaultAudioTrackBufferSizeProvider implements DefaultAudioSink.AudioTrackBufferSizeProvider {
  public static final int MIN_PCM_BUFFER_DURATION_US = 250_000;
  public static final int MAX_PCM_BUFFER_DURATION_US = 750_000;
  public static final int PCM_BUFFER_MULTIPLICATION_FACTOR = 4;

  /** Builder of the provider. */
  public static class Builder {
    private int minPcmBufferDurationUs = MIN_PCM_BUFFER_DURATION_US;
    private int maxPcmBufferDurationUs = MAX_PCM_BUFFER_DURATION_US;
    private int pcmBufferMultiplicationFactor = PCM_BUFFER_MULTIPLICATION_FACTOR;

    public Builder setMinPcmBufferDurationUs(int minPcmBufferDurationUs) {
      this.minPcmBufferDurationUs = minPcmBufferDurationUs;
      return this;
    }

    public Builder setMaxPcmBufferDurationUs(int maxPcmBufferDurationUs) {
      this.maxPcmBufferDurationUs = maxPcmBufferDurationUs;
      return this;
    }

    public DefaultAudioTrackBufferSizeProvider build() {
      return new DefaultAudioTrackBufferSizeProvider(this);
    }
  }

  protected final int minPcmBufferDurationUs;
  protected final int maxPcmBufferDurationUs;
  protected final int pcmBufferMultiplicationFactor;

  protected DefaultAudioTrackBufferSizeProvider(Builder builder) {
    this.minPcmBufferDurationUs = builder.minPcmBufferDurationUs;
    this.maxPcmBufferDurationUs = builder.maxPcmBufferDurationUs;
    this.pcmBufferMultiplicationFactor = builder.pcmBufferMultiplicationFactor;
  }

  @Override
  public int getBufferSizeInBytes(int minBufferSizeInBytes, int encoding, int outputMode, int pcmFrameSize,
      int sampleRate, int bitrate, double maxAudioTrackPlaybackSpeed) {
    long minBytes = durationUsToBytes(minPcmBufferDurationUs, sampleRate, pcmFrameSize);
    long maxBytes = durationUsToBytes(maxPcmBufferDurationUs, sampleRate, pcmFrameSize);
    long targetBytes = (long) minBufferSizeInBytes * pcmBufferMultiplicationFactor;
    long bufferSize = Math.max(minBytes, Math.min(targetBytes, maxBytes));
    bufferSize = Math.max(minBufferSizeInBytes, (long) (bufferSize * maxAudioTrackPlaybackSpeed));
    long frames = (bufferSize + pcmFrameSize - 1) / pcmFrameSize;
    return (int) Math.min(Integer.MAX_VALUE, frames * pcmFrameSize);
  }

  private static long durationUsToBytes(int durationUs, int sampleRate, int frameSize) {
    return (long) durationUs * sampleRate / 1_000_000L * frameSize;
  }
}
