/*
 * Stand-in for media3's androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory, written for this project: only the
 * members the app's code calls (media3 is not served here; the stand-in player extracts nothing).
 */
package androidx.media3.extractor.ts;

import androidx.media3.common.Format;
import java.util.List;

public final class DefaultTsPayloadReaderFactory {
  public final int flags;
  public final List<Format> closedCaptionFormats;

  public DefaultTsPayloadReaderFactory(int flags, List<Format> closedCaptionFormats) {
    this.flags = flags;
    this.closedCaptionFormats = closedCaptionFormats;
  }
}
