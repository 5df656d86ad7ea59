package app.fetch;

import java.io.IOException;

/**
 * Outcome of one ResourceFetcher attempt. A success carries the continuation (error is then a
 * placeholder); a failure carries the error, and fatal tells the racer that the failure belongs
 * to the node (RequestRacer.isRetryable), so the request may still succeed elsewhere.
 */
public final class AttemptResult {
    public final ResourceFetcher fetcher;
    public final FetchContinuation continuation;
    public final IOException error;
    public final boolean fatal;
    public final long latencyMillis;
    /** Body bytes read into memory, capped at the fetcher's requested count. */
    public final int cachedBytes;
    public final long waitMillis;
    public final long readMillis;
    /** The requested bytes all arrived and the read took measurable time. */
    public final boolean complete;
    /** Read throughput in bits per second, 0 when the read time is unknown. */
    public final long throughput;

    public AttemptResult(ResourceFetcher fetcher, FetchContinuation continuation, IOException error, boolean fatal,
            long latencyMillis, int cachedBytes, long waitMillis, long readMillis, boolean complete) {
        this.fetcher = fetcher;
        this.continuation = continuation;
        this.error = error;
        this.fatal = fatal;
        this.latencyMillis = latencyMillis;
        this.cachedBytes = cachedBytes;
        this.waitMillis = waitMillis;
        this.readMillis = readMillis;
        this.complete = complete;
        this.throughput = readMillis > 0 ? cachedBytes * 8000L / readMillis : 0L;
    }
}
