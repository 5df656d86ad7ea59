/*
 * Stand-in for media3's androidx.media3.extractor.text.SubtitleParser, written for this project: only the
 * members the app's code calls (media3 is not served here; the stand-in player extracts nothing).
 */
package androidx.media3.extractor.text;

public interface SubtitleParser {

  /** Makes subtitle parsers. */
  interface Factory {
    /** A factory that supports no format (subtitles are passed on unparsed). */
    Factory UNSUPPORTED = new Factory() {};
  }
}
