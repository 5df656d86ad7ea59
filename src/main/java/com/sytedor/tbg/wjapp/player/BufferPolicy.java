/*
 * Immutable value holding one buffering setup: a tier label, a forward buffer length in seconds,
 * forward and back byte caps, the device memory snapshot it was chosen for, and two flags.
 * Equality and hashing cover all seven fields, so two policies built from the same inputs compare
 * equal.
 */
package com.sytedor.tbg.wjapp.player;

import java.util.Objects;

public final class BufferPolicy {
   public final String tier;
   public final int forwardBufferSeconds;
   public final long maxForwardBytes;
   public final long maxBackBytes;
   public final NativeMpvDeviceMemory deviceMemory;
   public final boolean diskCacheEnabled;
   public final boolean clockOnlyCapApplied;

   public BufferPolicy(String tier, int forwardBufferSeconds, long maxForwardBytes, long maxBackBytes, NativeMpvDeviceMemory deviceMemory, boolean diskCacheEnabled, boolean clockOnlyCapApplied) {
      this.tier = tier;
      this.forwardBufferSeconds = forwardBufferSeconds;
      this.maxForwardBytes = maxForwardBytes;
      this.maxBackBytes = maxBackBytes;
      this.deviceMemory = deviceMemory;
      this.diskCacheEnabled = diskCacheEnabled;
      this.clockOnlyCapApplied = clockOnlyCapApplied;
   }

   /**
    * Short form of the full constructor. The disk cache is enabled only when bit 0x20 of
    * defaultsMask is clear, and clockOnlyCapApplied is always false. For example, a mask of 0x21
    * gives diskCacheEnabled false, while 0x01 gives true.
    */
   public BufferPolicy(String tier, int forwardBufferSeconds, long maxForwardBytes, long maxBackBytes, NativeMpvDeviceMemory deviceMemory, int defaultsMask) {
      this(tier, forwardBufferSeconds, maxForwardBytes, maxBackBytes, deviceMemory, (defaultsMask & 0x20) == 0, false);
   }

   @Override
   public final String toString() {
      return "NativeMpvBufferPolicy(tier=" + this.tier + ", forwardBufferSeconds=" + this.forwardBufferSeconds + ", maxForwardBytes=" + this.maxForwardBytes + ", maxBackBytes=" + this.maxBackBytes + ", deviceMemory=" + this.deviceMemory + ", diskCacheEnabled=" + this.diskCacheEnabled + ", clockOnlyCapApplied=" + this.clockOnlyCapApplied + ")";
   }

   @Override
   public final int hashCode() {
      // Combines the same fields that equals compares, in the same order, with the usual 31
      // multiplier, so equal policies hash equally. tier and deviceMemory are dereferenced here,
      // so hashing needs both to be non-null.
      int result = this.tier.hashCode();
      result = result * 31 + this.forwardBufferSeconds;
      result = result * 31 + Long.hashCode(this.maxForwardBytes);
      result = result * 31 + Long.hashCode(this.maxBackBytes);
      result = result * 31 + this.deviceMemory.hashCode();
      result = result * 31 + Boolean.hashCode(this.diskCacheEnabled);
      result = result * 31 + Boolean.hashCode(this.clockOnlyCapApplied);
      return result;
   }

   @Override
   public final boolean equals(Object other) {
      // Compares field by field and stops at the first difference. tier and deviceMemory go
      // through Objects.equals, so here two null values count as equal.
      if (this == other) {
         return true;
      } else if (!(other instanceof BufferPolicy)) {
         return false;
      } else {
         BufferPolicy policy = (BufferPolicy)other;
         if (!Objects.equals(this.tier, policy.tier)) {
            return false;
         } else if (this.forwardBufferSeconds != policy.forwardBufferSeconds) {
            return false;
         } else if (this.maxForwardBytes != policy.maxForwardBytes) {
            return false;
         } else if (this.maxBackBytes != policy.maxBackBytes) {
            return false;
         } else if (!Objects.equals(this.deviceMemory, policy.deviceMemory)) {
            return false;
         } else if (this.diskCacheEnabled != policy.diskCacheEnabled) {
            return false;
         } else {
            return this.clockOnlyCapApplied == policy.clockOnlyCapApplied;
         }
      }
   }
}
