/*
 * Stand-in for media3's androidx.media3.container.ReorderingBufferQueue, written for this project:
 * only the members the app's code calls (media3 is not served here).
 */
package androidx.media3.container;

import androidx.media3.common.util.ParsableByteArray;

public final class ReorderingBufferQueue {

  /** Takes the buffers in presentation order. */
  public interface OutputConsumer {
    void consume(long presentationTimeUs, ParsableByteArray buffer);
  }
}
