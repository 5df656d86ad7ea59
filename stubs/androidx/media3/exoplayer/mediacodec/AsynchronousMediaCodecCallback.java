/*
 * Stand-in for media3's androidx.media3.exoplayer.mediacodec.AsynchronousMediaCodecCallback,
 * written for this project: only the members the app's code reaches (media3 is not served here and
 * keeps the class package-private). The app's code holds the body of its flush-completed callback,
 * so the fields it reads and writes are public here. Nothing is queued, so a flush clears nothing.
 */
package androidx.media3.exoplayer.mediacodec;

import androidx.annotation.Nullable;

public final class AsynchronousMediaCodecCallback {
  public final Object lock = new Object();
  public long pendingFlushCount;
  public boolean shutDown;
  @Nullable public IllegalStateException internalException;

  /** Ends a flush once every pending one has completed. */
  public void flushInternal() {}
}
