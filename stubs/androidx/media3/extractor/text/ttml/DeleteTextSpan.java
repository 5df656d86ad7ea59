/*
 * Stand-in for media3's androidx.media3.extractor.text.ttml.DeleteTextSpan, written for this
 * project (media3 is not served here): the marker span whose text the app's TTML code (merged into
 * foreground.ErrorRelay) removes.
 */
package androidx.media3.extractor.text.ttml;

public final class DeleteTextSpan {}
