package app.fetch;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;

/**
 * Pool of fixed-size buffers: size counts free slots, inUse counts buffers handed out.
 */
public final class ByteArrayPool {
    public final boolean pooling;
    public final int bufferSize;
    public Object slots;
    public int size;
    public int limit;
    public int inUse;

    public ByteArrayPool(ArrayList slots, int bufferSize, int limit, int inUse, int size, boolean pooling) {
        this.slots = slots;
        this.bufferSize = bufferSize;
        this.limit = limit;
        this.inUse = inUse;
        this.size = size;
        this.pooling = pooling;
    }

    /**
     * Trims entries, drops blanks and duplicates, and keeps first-seen order; null gives an empty
     * list.
     */
    public static ArrayList<String> toStringList(JSONArray a) {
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
        return inUse * bufferSize;
    }

    /**
     * Reuses the most recently freed buffer first. The slot array doubles, 100 to 200, once inUse
     * exceeds it, so recycling every buffer always fits.
     */
    public synchronized m0.a_2 obtain() {
        inUse++;
        if (size > 0) {
            m0.a_2 s = ((m0.a_2[]) slots)[--size];
            ((m0.a_2[]) slots)[size] = null;
            return s;
        }
        m0.a_2 s = new m0.a_2(new byte[bufferSize], 0);
        if (inUse > ((m0.a_2[]) slots).length) {
            slots = java.util.Arrays.copyOf(((m0.a_2[]) slots), ((m0.a_2[]) slots).length * 2);
        }
        return s;
    }

    /**
     * Walks the linked chain returning each buffer; stops at the end or at a node without a
     * buffer. notifyAll wakes threads waiting on this pool.
     */
    public synchronized void recycle(K0.d_2 s) {
        K0.d_2 r = s;
        while (r != null) {
            ((m0.a_2[]) slots)[size++] = (m0.a_2) r.c;
            inUse--;
            r = (K0.d_2) r.d;
            if (r == null || (m0.a_2) r.c == null) {
                r = null;
            }
        }
        notifyAll();
    }

    /**
     * Trims only when the limit is lowered.
     */
    public synchronized void setLimit(int l) {
        int c = l;
        boolean s = c < limit;
        limit = c;
        if (s) {
            trimToLimit();
        }
    }

    /**
     * Keeps free slots down to O.G_2.g(limit, bufferSize) minus buffers in use, never below zero;
     * dropped slots are nulled.
     */
    public synchronized void trimToLimit() {
        int t = Math.max(0, O.G_2.g(limit, bufferSize) - inUse);
        if (t >= size) {
            return;
        }
        java.util.Arrays.fill(((m0.a_2[]) slots), t, size, null);
        size = t;
    }

    /**
     * Defaults: 64 KiB buffers and room for 100 slots.
     */
    public ByteArrayPool() {
        pooling = true;
        bufferSize = 64 * 1024;
        size = 0;
        slots = new m0.a_2[100];
    }
}
