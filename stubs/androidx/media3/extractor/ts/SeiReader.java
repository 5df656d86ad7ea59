/*
 * Stand-in for media3's androidx.media3.extractor.ts.SeiReader, written for this project: only the
 * members the app's code calls, with the outputs it reaches public (media3 is not served here).
 */
package androidx.media3.extractor.ts;

import androidx.media3.common.Format;
import androidx.media3.extractor.TrackOutput;
import java.util.List;

public final class SeiReader {
  public final TrackOutput[] outputs;

  public SeiReader(List<Format> closedCaptionFormats) {
    this.outputs = new TrackOutput[closedCaptionFormats.size()];
  }
}
