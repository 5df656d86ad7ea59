package app.fetch;

/**
 * The memory all prefetch buffers of one SegmentPrefetcher share. The instance is the lock (and
 * wait/notify monitor) of every PrefetchBuffer drawing on it.
 */
public final class BufferBudget {
    public final int maxBytes;
    public final int lookahead;
    /** Bytes held by the buffers now; guarded by this object's lock. */
    public int allocatedBytes;

    public BufferBudget(int maxBytes, int lookahead) {
        this.maxBytes = maxBytes;
        this.lookahead = lookahead;
    }
}
