/*
 * Stand-in for media3's androidx.media3.extractor.CeaUtil, written for this project: only the
 * members the app's code calls (media3 is not served here). Nothing is decoded here, so the closed
 * caption data is not written to the outputs.
 */
package androidx.media3.extractor;

import androidx.media3.common.util.ParsableByteArray;

public final class CeaUtil {

  private CeaUtil() {}

  public static void consume(long presentationTimeUs, ParsableByteArray seiBuffer, TrackOutput[] outputs) {}

  public static void consumeCcData(long presentationTimeUs, ParsableByteArray ccDataBuffer, TrackOutput[] outputs) {}
}
