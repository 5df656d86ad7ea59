/*
 * Stand-in for media3's androidx.media3.common.util.ParsableByteArray, written for this project:
 * only the members the app's code calls (media3 is not served here).
 */
package androidx.media3.common.util;

public final class ParsableByteArray {
  private byte[] data;
  private int position;
  private int limit;

  public ParsableByteArray(byte[] data) {
    this.data = data;
    this.limit = data.length;
  }

  public int bytesLeft() {
    return limit - position;
  }
}
