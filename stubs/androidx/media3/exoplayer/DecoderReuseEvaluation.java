/*
 * Stand-in for media3's androidx.media3.exoplayer.DecoderReuseEvaluation, written for this project:
 * the app's code only passes it along (media3 is not served here).
 */
package androidx.media3.exoplayer;

public final class DecoderReuseEvaluation {
  public final String decoderName;

  public DecoderReuseEvaluation(String decoderName) {
    this.decoderName = decoderName;
  }
}
