/*
 * Checks two things: how BufferPolicies.select picks a tier and buffer sizes from device memory,
 * and the order in which cached files are trimmed. The tier cases vary the total memory and the
 * two flags of NativeMpvDeviceMemory. The trim case sorts CacheFile entries with the time
 * comparator wrapped in the order comparator.
 */
package policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sytedor.tbg.wjapp.player.BufferPolicy;
import com.sytedor.tbg.wjapp.player.CacheFile;
import com.sytedor.tbg.wjapp.player.CacheFileOrderComparator;
import com.sytedor.tbg.wjapp.player.CacheFileTimeComparator;
import com.sytedor.tbg.wjapp.player.NativeMpvDeviceMemory;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class MpvCachePolicyTest {
    private static final long GIB = 1024L * 1024L * 1024L;

    private static NativeMpvDeviceMemory memory(long total, boolean lowMemory, boolean lowRam) {
        // Derives the other two amounts from the total. For example, 8 GiB gives 4 GiB and 512
        // MiB.
        return new NativeMpvDeviceMemory(total, total / 2, total / 16, lowMemory, lowRam);
    }

    @Test
    public void theTierFollowsTheDeviceMemory() {
        assertEquals("low", BufferPolicies.select(memory(2L * GIB, false, false), true).tier);
        // The low-RAM flag forces the low tier even at 8 GiB, where the size alone gives high.
        assertEquals("low", BufferPolicies.select(memory(8L * GIB, false, true), true).tier);
        assertEquals("mid", BufferPolicies.select(memory(4L * GIB, false, false), true).tier);
        // A default NativeMpvDeviceMemory, with the second argument false, lands in mid.
        assertEquals("mid", BufferPolicies.select(new NativeMpvDeviceMemory(), false).tier);
        assertEquals("high", BufferPolicies.select(memory(8L * GIB, false, false), true).tier);
    }

    @Test
    public void memoryPressureShrinksTheBuffersAndKeepsTheDiskCache() {
        // NativeMpvPlayer.reconfigureCache selects again with lowMemory set after a trim.
        BufferPolicy normal = BufferPolicies.select(memory(8L * GIB, false, false), true);
        BufferPolicy pressed = BufferPolicies.select(memory(8L * GIB, true, false), true);
        // Memory pressure at the same 8 GiB must cut all three buffer limits.
        assertTrue(pressed.forwardBufferSeconds < normal.forwardBufferSeconds);
        assertTrue(pressed.maxForwardBytes < normal.maxForwardBytes);
        assertTrue(pressed.maxBackBytes < normal.maxBackBytes);
        assertTrue(normal.diskCacheEnabled);
        assertTrue(pressed.diskCacheEnabled);
    }

    @Test
    public void cacheFilesAreTrimmedOldestFirstThenByPath() {
        CacheFile newest = new CacheFile(new File("/c/a"), 1L, 300L);
        CacheFile oldB = new CacheFile(new File("/c/b"), 1L, 100L);
        CacheFile oldA = new CacheFile(new File("/c/a2"), 1L, 100L);
        List<CacheFile> files = new ArrayList<>(Arrays.asList(newest, oldB, oldA));
        files.sort(new CacheFileOrderComparator(new CacheFileTimeComparator()));
        // Both old files have 100, so the tie falls back to path, and /c/a2 sorts before /c/b. The
        // file at /c/a would sort first by path yet comes last, which shows that age decides
        // before path.
        assertEquals(Arrays.asList(oldA, oldB, newest), files);
    }
}
