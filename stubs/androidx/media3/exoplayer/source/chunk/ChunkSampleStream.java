/*
 * Stand-in for media3's androidx.media3.exoplayer.source.chunk.ChunkSampleStream, written for this
 * project: only the members the app's code reaches (media3 is not served here; the stand-in player
 * loads no chunks).
 */
package androidx.media3.exoplayer.source.chunk;

public final class ChunkSampleStream {
  public final int primaryTrackType;

  public ChunkSampleStream(int primaryTrackType) {
    this.primaryTrackType = primaryTrackType;
  }
}
