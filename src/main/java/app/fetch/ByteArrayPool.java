/*
 * Pools fixed-size Allocation buffers for media sample queues. obtain pops a stored buffer from
 * the top of the slots stack or makes a fresh one, recycle pushes a chain of nodes back, and
 * trimToLimit drops stored buffers beyond what the byte limit covers. inUse counts buffers handed
 * out and size counts buffers stored. After construction, these counters change only inside the
 * pool's synchronized methods. A static helper also turns a JSON array into a list of distinct
 * trimmed strings.
 */
package app.fetch;

import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.source.SampleDataQueue;
import androidx.media3.exoplayer.upstream.Allocation;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;

public final class ByteArrayPool {
    public final boolean pooling;
    public final int bufferSize;
    public Object slots;
    public int size;
    public int limit;
    public int inUse;

    public ByteArrayPool(ArrayList slots, int bufferSize, int limit, int inUse, int size, boolean pooling) {
        // The array is at least 100 long so there is room for recycled buffers; a 3-element list
        // gives length 100 with the first 3 filled.
        this.slots = slots.toArray(new Allocation[Math.max(100, slots.size())]);
        this.bufferSize = bufferSize;
        this.limit = limit;
        this.inUse = inUse;
        this.size = size;
        this.pooling = pooling;
    }

    public static ArrayList<String> toStringList(JSONArray a) {
        // LinkedHashSet keeps first-seen order while dropping duplicates, so [" a", "b", "a "]
        // becomes [a, b]; a null array gives an empty list.
        LinkedHashSet<String> v = new LinkedHashSet<>();
        if (a == null) {
            return new ArrayList<>();
        }
        for (int i = 0; i < a.length(); i++) {
            String s = a.optString(i, "").trim();
            if (!s.isEmpty()) {
                v.add(s);
            }
        }
        return new ArrayList<>(v);
    }

    public synchronized int allocatedBytes() {
        // Counts only handed-out buffers, e.g. 3 in use at 65536 bytes each gives 196608.
        return inUse * bufferSize;
    }

    public synchronized Allocation obtain() {
        // The buffer is counted as in use whether it comes from the stack or is newly made.
        inUse++;
        if (size > 0) {
            Allocation s = ((Allocation[]) slots)[--size];
            ((Allocation[]) slots)[size] = null;
            return s;
        }
        Allocation s = new Allocation(new byte[bufferSize], 0);
        // The array grows so that every outstanding buffer can later be pushed back by recycle;
        // the 101st fresh buffer with 100 slots doubles the array to 200.
        if (inUse > ((Allocation[]) slots).length) {
            slots = java.util.Arrays.copyOf(((Allocation[]) slots), ((Allocation[]) slots).length * 2);
        }
        return s;
    }

    public synchronized void recycle(SampleDataQueue.AllocationNode s) {
        SampleDataQueue.AllocationNode r = s;
        // The walk stops at the end of the chain or at the first node that has no allocation, and
        // each node pushed lowers inUse by one.
        while (r != null) {
            ((Allocation[]) slots)[size++] = (Allocation) r.allocation;
            inUse--;
            r = (SampleDataQueue.AllocationNode) r.next;
            if (r == null || (Allocation) r.allocation == null) {
                r = null;
            }
        }
        // Wakes any thread waiting on the pool's monitor.
        notifyAll();
    }

    public synchronized void setLimit(int l) {
        int c = l;
        // Stored buffers are trimmed only when the limit goes down.
        boolean s = c < limit;
        limit = c;
        if (s) {
            trimToLimit();
        }
    }

    public synchronized void trimToLimit() {
        // Keeps as many stored buffers as the limit covers beyond those in use: limit 200000 with
        // 65536-byte buffers rounds up to 4, so with 1 in use 3 stay.
        int t = Math.max(0, Util.ceilDivide(limit, bufferSize) - inUse);
        if (t >= size) {
            return;
        }
        // Nulling the dropped slots lets their byte arrays be collected.
        java.util.Arrays.fill(((Allocation[]) slots), t, size, null);
        size = t;
    }

    /**
     * The default pool uses 64 KiB buffers, and its limit and inUse start at 0.
     */
    public ByteArrayPool() {
        pooling = true;
        bufferSize = 64 * 1024;
        size = 0;
        slots = new Allocation[100];
    }
}
