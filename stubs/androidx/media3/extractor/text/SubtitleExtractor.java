/*
 * Stand-in for media3's androidx.media3.extractor.text.SubtitleExtractor, written for this project:
 * only the members the app's code calls, with the internals it reaches public (media3 is not served
 * here). There is no track output here, so samples are kept, not written.
 */
package androidx.media3.extractor.text;

import java.util.ArrayList;
import java.util.List;

public final class SubtitleExtractor {

  /** A subtitle sample: its time and its encoded cues. */
  public static final class Sample {
    public final long timeUs;
    public final byte[] data;

    public Sample(long timeUs, byte[] data) {
      this.timeUs = timeUs;
      this.data = data;
    }
  }

  public final List<Sample> samples = new ArrayList<>();
  public long seekTimeUs = Long.MIN_VALUE + 1;

  public void writeToOutput(Sample sample) {}
}
