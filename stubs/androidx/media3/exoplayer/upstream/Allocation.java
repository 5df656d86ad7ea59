/*
 * Stand-in for media3's androidx.media3.exoplayer.upstream.Allocation, written for this project:
 * only the members the app's code calls (media3 is not served here).
 */
package androidx.media3.exoplayer.upstream;

public final class Allocation {
  public final byte[] data;
  public final int offset;

  public Allocation(byte[] data, int offset) {
    this.data = data;
    this.offset = offset;
  }
}
