/*
 * Stand-in for media3's androidx.media3.exoplayer.source.SampleDataQueue, written for this project:
 * only the piece the app's code reaches, its AllocationNode (public here), with media3's fields
 * (media3 is not served here).
 */
package androidx.media3.exoplayer.source;

import androidx.annotation.Nullable;
import androidx.media3.exoplayer.upstream.Allocation;
import androidx.media3.exoplayer.upstream.Allocator;

public final class SampleDataQueue {
  private SampleDataQueue() {}

  /** A node of the queue's linked list of allocations. */
  public static final class AllocationNode implements Allocator.AllocationNode {
    public long startPosition;
    public long endPosition;
    @Nullable public Allocation allocation;
    @Nullable public AllocationNode next;

    public AllocationNode(long startPosition, int allocationLength) {
      this.startPosition = startPosition;
      this.endPosition = startPosition + allocationLength;
    }

    @Override
    public Allocation getAllocation() {
      if (allocation == null) {
        throw new IllegalStateException();
      }
      return allocation;
    }

    @Override
    @Nullable
    public Allocator.AllocationNode next() {
      return next == null || next.allocation == null ? null : next;
    }
  }
}
