package diagnostics;

/**
 * One finished probe attempt as a node probe reports it: the node, whether a complete response
 * arrived, whether the attempt was cancelled, the bytes read, the elapsed time and throughput, the
 * HTTP status if any, and the category of an attempt that did not measure (null when it did).
 */
public final class ProbeOutcome {
    public final String node;
    public final boolean complete;
    public final boolean cancelled;
    public final int bytes;
    public final long elapsedMs;
    public final long throughput;
    public final Integer status;
    public final String category;

    public ProbeOutcome(String node, boolean complete, boolean cancelled, int bytes, long elapsedMs, long throughput,
            Integer status, String category) {
        this.node = node;
        this.complete = complete;
        this.cancelled = cancelled;
        this.bytes = bytes;
        this.elapsedMs = elapsedMs;
        this.throughput = throughput;
        this.status = status;
        this.category = category;
    }
}
