/*
 * Stand-in for media3's androidx.media3.exoplayer.source.MediaLoadData, written for this project:
 * only the members the app's code calls (media3 is not served here).
 */
package androidx.media3.exoplayer.source;

public final class MediaLoadData {
  public final int dataType;

  public MediaLoadData(int dataType) {
    this.dataType = dataType;
  }
}
