package policy;

import com.sytedor.tbg.wjapp.player.BufferPolicy;
import com.sytedor.tbg.wjapp.player.NativeMpvDeviceMemory;

/**
 * The mpv buffer policy table: how far ahead mpv reads (seconds) and how many bytes its demuxer may
 * hold ahead of and behind the position, chosen by the device's memory.
 */
public final class BufferPolicies {
    private static final long MIB = 1048576L;
    private static final long GIB = 1024L * MIB;

    private BufferPolicies() {
    }

    /**
     * A low-RAM device, or one under memory pressure (lowMemory, as NativeMpvPlayer.reconfigureCache
     * asks after a trim), gets the "low" tier; so does a device under 3 GiB. Up to 6 GiB, or when the
     * memory is unknown (0), "mid"; above, "high". The disk cache stays on in every tier, so the
     * demuxer cache can go to disk instead of memory. useRenderContext does not change the table.
     */
    public static BufferPolicy select(NativeMpvDeviceMemory memory, boolean useRenderContext) {
        long total = memory.totalMemBytes;
        if (memory.lowRamDevice || memory.lowMemory || (total > 0L && total < 3L * GIB)) {
            return new BufferPolicy("low", 30, 32L * MIB, 8L * MIB, memory, 0);
        }
        if (total <= 0L || total < 6L * GIB) {
            return new BufferPolicy("mid", 60, 64L * MIB, 16L * MIB, memory, 0);
        }
        return new BufferPolicy("high", 120, 128L * MIB, 32L * MIB, memory, 0);
    }
}
