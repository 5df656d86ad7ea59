/*
 * Stand-in for media3's androidx.media3.extractor.Extractor, written for this project: only the
 * members the app's code calls (media3 is not served here; the stand-in player extracts nothing).
 */
package androidx.media3.extractor;

public interface Extractor {}
