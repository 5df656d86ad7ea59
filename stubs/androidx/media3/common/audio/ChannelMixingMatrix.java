/*
 * Stand-in for media3's androidx.media3.common.audio.ChannelMixingMatrix, written for this project:
 * only the members the app's code calls (media3 is not served here).
 */
package androidx.media3.common.audio;

public final class ChannelMixingMatrix {
  private final int inputChannelCount;
  private final int outputChannelCount;
  private final float[] coefficients;

  public ChannelMixingMatrix(int inputChannelCount, int outputChannelCount, float[] coefficients) {
    if (coefficients.length != inputChannelCount * outputChannelCount) {
      throw new IllegalArgumentException("Coefficient array length is invalid.");
    }
    this.inputChannelCount = inputChannelCount;
    this.outputChannelCount = outputChannelCount;
    this.coefficients = coefficients.clone();
  }

  public int getInputChannelCount() {
    return inputChannelCount;
  }

  public int getOutputChannelCount() {
    return outputChannelCount;
  }

  public float getMixingCoefficient(int inputChannel, int outputChannel) {
    return coefficients[inputChannel * outputChannelCount + outputChannel];
  }
}
