/*
 * Stand-in for media3's androidx.media3.extractor.ChunkIndex, written for this project: only the
 * members the app's code calls (media3 is not served here).
 */
package androidx.media3.extractor;

public final class ChunkIndex {
  public final int length;
  public final int[] sizes;
  public final long[] offsets;
  public final long[] durationsUs;
  public final long[] timesUs;

  public ChunkIndex(int[] sizes, long[] offsets, long[] durationsUs, long[] timesUs) {
    this.sizes = sizes;
    this.offsets = offsets;
    this.durationsUs = durationsUs;
    this.timesUs = timesUs;
    this.length = sizes.length;
  }
}
