/*
 * Stand-in for media3's androidx.media3.common.audio.AudioProcessor, written for this project: only
 * the members the app's code calls or implements (media3 is not served here).
 */
package androidx.media3.common.audio;

import androidx.media3.common.C;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public interface AudioProcessor {

  ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

  /** PCM audio format: sample rate, channel count and encoding. */
  final class AudioFormat {
    public static final AudioFormat NOT_SET = new AudioFormat(C.RATE_UNSET_INT, C.LENGTH_UNSET, C.LENGTH_UNSET);

    public final int sampleRate;
    public final int channelCount;
    public final int encoding;

    public AudioFormat(int sampleRate, int channelCount, int encoding) {
      this.sampleRate = sampleRate;
      this.channelCount = channelCount;
      this.encoding = encoding;
    }

    @Override
    public String toString() {
      return "AudioFormat[sampleRate=" + sampleRate + ", channelCount=" + channelCount + ", encoding=" + encoding + ']';
    }
  }

  /** Metadata of the stream a flush starts. */
  final class StreamMetadata {
    public static final StreamMetadata DEFAULT = new StreamMetadata(C.TIME_UNSET);

    public final long positionOffsetUs;

    public StreamMetadata(long positionOffsetUs) {
      this.positionOffsetUs = positionOffsetUs;
    }
  }

  /** Thrown when a processor can't be configured for a given input format. */
  final class UnhandledAudioFormatException extends Exception {
    public final AudioFormat inputAudioFormat;

    public UnhandledAudioFormatException(AudioFormat inputAudioFormat) {
      super("Unhandled input format: " + inputAudioFormat);
      this.inputAudioFormat = inputAudioFormat;
    }
  }

  AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException;

  boolean isActive();

  void queueInput(ByteBuffer inputBuffer);

  void queueEndOfStream();

  ByteBuffer getOutput();

  boolean isEnded();

  default long getDurationAfterProcessorApplied(long durationUs) {
    return durationUs;
  }

  void flush(StreamMetadata streamMetadata);

  void reset();
}
