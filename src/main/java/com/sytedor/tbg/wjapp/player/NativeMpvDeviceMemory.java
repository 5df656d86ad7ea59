/*
 * Immutable snapshot of device memory figures: total, available and threshold byte counts plus two
 * low-memory flags, with value equality over all five fields.
 */
package com.sytedor.tbg.wjapp.player;

public final class NativeMpvDeviceMemory {
    public final long totalMemBytes;
    public final long availMemBytes;
    public final long thresholdBytes;
    public final boolean lowMemory;
    public final boolean lowRamDevice;

    public NativeMpvDeviceMemory() {
        // The no-argument form yields all byte counts zero and both flags false, usable as an
        // empty default that equals any other all-zero instance.
        this(0L, 0L, 0L, false, false);
    }

    public NativeMpvDeviceMemory(long totalMemBytes, long availMemBytes, long thresholdBytes, boolean lowMemory,
            boolean lowRamDevice) {
        this.totalMemBytes = totalMemBytes;
        this.availMemBytes = availMemBytes;
        this.thresholdBytes = thresholdBytes;
        this.lowMemory = lowMemory;
        this.lowRamDevice = lowRamDevice;
    }

    @Override
    public final int hashCode() {
        // Fields are folded with multiplier 31 in the same order equals compares them, so equal
        // snapshots hash equally.
        int result = Long.hashCode(totalMemBytes);
        result = result * 31 + Long.hashCode(availMemBytes);
        result = result * 31 + Long.hashCode(thresholdBytes);
        result = result * 31 + Boolean.hashCode(lowMemory);
        return result * 31 + Boolean.hashCode(lowRamDevice);
    }

    @Override
    public final String toString() {
        return "NativeMpvDeviceMemory(totalMemBytes=" + totalMemBytes + ", availMemBytes=" + availMemBytes
                + ", thresholdBytes=" + thresholdBytes + ", lowMemory=" + lowMemory + ", lowRamDevice=" + lowRamDevice
                + ")";
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NativeMpvDeviceMemory)) {
            return false;
        }
        NativeMpvDeviceMemory other = (NativeMpvDeviceMemory) o;
        return totalMemBytes == other.totalMemBytes && availMemBytes == other.availMemBytes
                && thresholdBytes == other.thresholdBytes && lowMemory == other.lowMemory
                && lowRamDevice == other.lowRamDevice;
    }
}
