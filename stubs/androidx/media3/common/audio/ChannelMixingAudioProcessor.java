/*
 * Stand-in for media3's androidx.media3.common.audio.ChannelMixingAudioProcessor, written for this
 * project: only the members the app's code calls (media3 is not served here). Configuration
 * follows media3 (16-bit PCM, a matrix registered for the input channel count); the stand-in mixes
 * no samples: queued input is handed out as output unchanged.
 */
package androidx.media3.common.audio;

import android.util.SparseArray;
import androidx.media3.common.C;
import java.nio.ByteBuffer;

/**
 * Checks at configure that input is 16-bit PCM with a matrix registered for its channel count, and
 * reports the matrix's output channel count, but getOutput hands back queued bytes still in the
 * input layout, where media3 mixes them.
 */
public final class ChannelMixingAudioProcessor implements AudioProcessor {
  private final SparseArray<ChannelMixingMatrix> matrixByInputChannelCount = new SparseArray<>();
  private AudioFormat inputAudioFormat = AudioFormat.NOT_SET;
  private AudioFormat outputAudioFormat = AudioFormat.NOT_SET;
  private ByteBuffer outputBuffer = EMPTY_BUFFER;
  private boolean inputEnded;

  public void putChannelMixingMatrix(ChannelMixingMatrix matrix) {
    matrixByInputChannelCount.put(matrix.getInputChannelCount(), matrix);
  }

  @Override
  public AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
    ChannelMixingMatrix matrix = matrixByInputChannelCount.get(inputAudioFormat.channelCount);
    if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT || matrix == null) {
      throw new UnhandledAudioFormatException(inputAudioFormat);
    }
    this.inputAudioFormat = inputAudioFormat;
    this.outputAudioFormat = new AudioFormat(inputAudioFormat.sampleRate, matrix.getOutputChannelCount(),
        C.ENCODING_PCM_16BIT);
    return outputAudioFormat;
  }

  @Override
  public boolean isActive() {
    return outputAudioFormat.sampleRate != C.RATE_UNSET_INT
        && outputAudioFormat.channelCount != inputAudioFormat.channelCount;
  }

  @Override
  public void queueInput(ByteBuffer inputBuffer) {
    outputBuffer = inputBuffer.slice();
    inputBuffer.position(inputBuffer.limit());
  }

  @Override
  public void queueEndOfStream() {
    inputEnded = true;
  }

  @Override
  public ByteBuffer getOutput() {
    ByteBuffer output = outputBuffer;
    outputBuffer = EMPTY_BUFFER;
    return output;
  }

  @Override
  public boolean isEnded() {
    return inputEnded && !outputBuffer.hasRemaining();
  }

  @Override
  public void flush(StreamMetadata streamMetadata) {
    outputBuffer = EMPTY_BUFFER;
    inputEnded = false;
  }

  @Override
  public void reset() {
    inputAudioFormat = AudioFormat.NOT_SET;
    outputAudioFormat = AudioFormat.NOT_SET;
    outputBuffer = EMPTY_BUFFER;
    inputEnded = false;
  }
}
