/*
 * Stand-in for media3's androidx.media3.common.audio.SonicAudioProcessor, written for this project:
 * only the members the app's code calls (media3 is not served here). Configuration follows
 * media3's rules (16-bit PCM only; the output rate is the one set, or the input rate when unset);
 * the stand-in changes no samples: queued input is handed out as output unchanged.
 */
package androidx.media3.common.audio;

import androidx.media3.common.C;
import java.nio.ByteBuffer;

public class SonicAudioProcessor implements AudioProcessor {
  public static final int SAMPLE_RATE_NO_CHANGE = -1;

  private int pendingOutputSampleRate = SAMPLE_RATE_NO_CHANGE;
  private AudioFormat inputAudioFormat = AudioFormat.NOT_SET;
  private AudioFormat outputAudioFormat = AudioFormat.NOT_SET;
  private ByteBuffer outputBuffer = EMPTY_BUFFER;
  private boolean inputEnded;

  public final void setOutputSampleRateHz(int sampleRateHz) {
    if (sampleRateHz != SAMPLE_RATE_NO_CHANGE && sampleRateHz <= 0) {
      throw new IllegalArgumentException();
    }
    pendingOutputSampleRate = sampleRateHz;
  }

  @Override
  public final AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
    if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
      throw new UnhandledAudioFormatException(inputAudioFormat);
    }
    int outputSampleRate = pendingOutputSampleRate == SAMPLE_RATE_NO_CHANGE
        ? inputAudioFormat.sampleRate : pendingOutputSampleRate;
    this.inputAudioFormat = inputAudioFormat;
    this.outputAudioFormat = new AudioFormat(outputSampleRate, inputAudioFormat.channelCount, C.ENCODING_PCM_16BIT);
    return outputAudioFormat;
  }

  @Override
  public final boolean isActive() {
    return outputAudioFormat.sampleRate != C.RATE_UNSET_INT
        && outputAudioFormat.sampleRate != inputAudioFormat.sampleRate;
  }

  @Override
  public final void queueInput(ByteBuffer inputBuffer) {
    outputBuffer = inputBuffer.slice();
    inputBuffer.position(inputBuffer.limit());
  }

  @Override
  public final void queueEndOfStream() {
    inputEnded = true;
  }

  @Override
  public final ByteBuffer getOutput() {
    ByteBuffer output = outputBuffer;
    outputBuffer = EMPTY_BUFFER;
    return output;
  }

  @Override
  public final boolean isEnded() {
    return inputEnded && !outputBuffer.hasRemaining();
  }

  @Override
  public final long getDurationAfterProcessorApplied(long durationUs) {
    return durationUs;
  }

  @Override
  public final void flush(StreamMetadata streamMetadata) {
    outputBuffer = EMPTY_BUFFER;
    inputEnded = false;
  }

  @Override
  public final void reset() {
    pendingOutputSampleRate = SAMPLE_RATE_NO_CHANGE;
    inputAudioFormat = AudioFormat.NOT_SET;
    outputAudioFormat = AudioFormat.NOT_SET;
    outputBuffer = EMPTY_BUFFER;
    inputEnded = false;
  }
}
