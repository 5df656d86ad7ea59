/*
 * Stand-in for media3's androidx.media3.common.Metadata, written for this project: only the members
 * the app's code calls (media3 is not served here).
 */
package androidx.media3.common;

public final class Metadata {
  public final long presentationTimeUs;

  public Metadata(long presentationTimeUs) {
    this.presentationTimeUs = presentationTimeUs;
  }
}
