/*
 * Stand-in for media3's androidx.media3.extractor.ExtractorOutput, written for this project: only
 * the members the app's code calls (media3 is not served here).
 */
package androidx.media3.extractor;

public interface ExtractorOutput {
  TrackOutput track(int id, int type);
}
