package app.fetch;

/**
 * One node-probe sample built by RaceEntry.buildSample and delivered in batches through
 * ResultCallback (on to the "x0.e1" stream as keys k63..k72, in field order).
 */
public final class ProbeEvent {
    public final String nodeName;
    /** A continuation came back and its read was complete. */
    public final boolean committed;
    /** The attempt was cancelled (a socket timeout counts too). */
    public final boolean cancelled;
    public final int bytes;
    public final long elapsedMillis;
    public final long throughputBps;
    public final Integer statusCode;
    public final String category;
    /** Three-letter edge location from CF-Ray. */
    public final String edgeTag;
    /** CF-Cache-Status token. */
    public final String cacheStatus;

    public ProbeEvent(String nodeName, boolean committed, boolean cancelled, int bytes, long elapsedMillis,
            long throughputBps, Integer statusCode, String category, String edgeTag, String cacheStatus) {
        this.nodeName = nodeName;
        this.committed = committed;
        this.cancelled = cancelled;
        this.bytes = bytes;
        this.elapsedMillis = elapsedMillis;
        this.throughputBps = throughputBps;
        this.statusCode = statusCode;
        this.category = category;
        this.edgeTag = edgeTag;
        this.cacheStatus = cacheStatus;
    }
}
