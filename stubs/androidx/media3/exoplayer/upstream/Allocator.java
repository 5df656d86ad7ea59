/*
 * Stand-in for media3's androidx.media3.exoplayer.upstream.Allocator, written for this project:
 * only the members the app's code calls (media3 is not served here).
 */
package androidx.media3.exoplayer.upstream;

import androidx.annotation.Nullable;

public interface Allocator {
  interface AllocationNode {
    Allocation getAllocation();

    @Nullable
    AllocationNode next();
  }
}
