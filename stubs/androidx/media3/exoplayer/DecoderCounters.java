/*
 * Stand-in for media3's androidx.media3.exoplayer.DecoderCounters, written for this project: only
 * the members the app's code reads (media3 is not served here).
 */
package androidx.media3.exoplayer;

public final class DecoderCounters {
  public int decoderInitCount;
  public int decoderReleaseCount;
  public int queuedInputBufferCount;
  public int renderedOutputBufferCount;
  public int skippedOutputBufferCount;
  public int droppedBufferCount;
}
