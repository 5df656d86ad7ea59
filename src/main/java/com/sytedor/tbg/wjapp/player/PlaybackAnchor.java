/*
 * Immutable value pairing a playback position in microseconds with a system time in microseconds,
 * a tracker object and a generation number. Two anchors are equal only when all four fields match,
 * and hashing mixes the same four fields in the same order.
 */
package com.sytedor.tbg.wjapp.player;

import java.util.Objects;

public final class PlaybackAnchor {
   public final long positionUs;
   public final long systemTimeUs;
   public final Object tracker;
   public final long generation;

   public PlaybackAnchor(long positionUs, long systemTimeUs, Object tracker, long generation) {
      this.positionUs = positionUs;
      this.systemTimeUs = systemTimeUs;
      this.tracker = tracker;
      this.generation = generation;
   }

   @Override
   public final String toString() {
      return "Anchor(positionUs=" + this.positionUs + ", systemTimeUs=" + this.systemTimeUs + ", tracker=" + this.tracker + ", generation=" + this.generation + ")";
   }

   @Override
   public final int hashCode() {
      int result = Long.hashCode(this.positionUs);
      result = result * 31 + Long.hashCode(this.systemTimeUs);
      // tracker is dereferenced here, so hashing needs it to be non-null, while equals accepts
      // null through Objects.equals.
      result = result * 31 + this.tracker.hashCode();
      result = result * 31 + Long.hashCode(this.generation);
      return result;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PlaybackAnchor)) {
         return false;
      } else {
         PlaybackAnchor anchor = (PlaybackAnchor)other;
         if (this.positionUs != anchor.positionUs) {
            return false;
         } else if (this.systemTimeUs != anchor.systemTimeUs) {
            return false;
         } else if (!Objects.equals(this.tracker, anchor.tracker)) {
            return false;
         } else {
            return this.generation == anchor.generation;
         }
      }
   }
}
