/*
 * Stand-in for media3's androidx.media3.extractor.TrackOutput, written for this project: only the
 * members the app's code calls (media3 is not served here).
 */
package androidx.media3.extractor;

public interface TrackOutput {}
