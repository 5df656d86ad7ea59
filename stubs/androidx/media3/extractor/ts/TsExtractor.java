/*
 * Stand-in for media3's androidx.media3.extractor.ts.TsExtractor, written for this project: only the
 * members the app's code calls (media3 is not served here; the stand-in player extracts nothing).
 */
package androidx.media3.extractor.ts;

import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.text.SubtitleParser;

public final class TsExtractor implements Extractor {
  public static final int MODE_SINGLE_PMT = 1;
  public static final int FLAG_EMIT_RAW_SUBTITLE_DATA = 1;

  public final int mode;
  public final int extractorFlags;
  public final SubtitleParser.Factory subtitleParserFactory;
  public final TimestampAdjuster timestampAdjuster;
  public final DefaultTsPayloadReaderFactory payloadReaderFactory;

  // media3 adds a trailing timestampSearchBytes argument; the app's build passes these five.
  public TsExtractor(int mode, int extractorFlags, SubtitleParser.Factory subtitleParserFactory,
      TimestampAdjuster timestampAdjuster, DefaultTsPayloadReaderFactory payloadReaderFactory) {
    this.mode = mode;
    this.extractorFlags = extractorFlags;
    this.subtitleParserFactory = subtitleParserFactory;
    this.timestampAdjuster = timestampAdjuster;
    this.payloadReaderFactory = payloadReaderFactory;
  }
}
