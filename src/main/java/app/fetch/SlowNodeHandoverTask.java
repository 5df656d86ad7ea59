/*
 * Decides whether a parallel request for the rest of a resource would finish sooner than the
 * request now feeding a PlaybackSession, and switches if so. run opens a request from offset with
 * If-Range set to the validator's ETag. It times how long the first cached bytes take, then
 * compares that rate with the current one under the session lock. On a switch, the new request
 * goes to pendingSegment with its offset and the current request is cancelled; otherwise the new
 * request is closed. Past the closed check, every path clears locked and resets the owner's
 * started flag.
 */
package app.fetch;

import androidx.media3.datasource.DataSpec;
import java.io.IOException;
import java.util.HashMap;

public final class SlowNodeHandoverTask implements Runnable {
    public final double bandwidth;
    public final long offset;
    public final PlaybackSession owner;
    public final FetchContinuation request;

    public SlowNodeHandoverTask(PlaybackSession playbackSession, FetchContinuation fetchContinuation, long offset, double bandwidth) {
        this.owner = playbackSession;
        this.request = fetchContinuation;
        this.offset = offset;
        this.bandwidth = bandwidth;
    }

    @Override
    public final void run() {
        PlaybackSession sessionRef = this.owner;
        FetchContinuation currentRequestRef = this.request;
        long offsetCopy = this.offset;
        double bandwidthCopy = this.bandwidth;
        // A session already closed is left untouched, including its locked and started flags.
        synchronized (sessionRef) {
            if (sessionRef.closed) {
                return;
            }
            sessionRef.lockReleased = true;
        }
        long currentNanos = System.nanoTime();
        FetchContinuation parallelRequestRef = null;
        boolean pinParallel = false;
        try {
            try {
                // The callees may throw IOException without declaring it.
                if (false) {
                    throw (IOException) null;
                }
                HashMap<String, String> headers = new HashMap<>(sessionRef.dataSpec.httpRequestHeaders);
                // With If-Range, the server returns the partial range only if the ETag still
                // matches; otherwise it sends the whole entity.
                headers.put("If-Range", sessionRef.validator.etag);
                DataSpec.Builder builder = sessionRef.dataSpec.subrange(offsetCopy).buildUpon();
                builder.httpRequestHeaders = headers;
                DataSpec nextSpec = builder.build();
                parallelRequestRef = sessionRef.owner.race(nextSpec, sessionRef.headers, sessionRef.cacheKey, currentRequestRef.ownerIndex(), sessionRef.scope, 2, true);
                sessionRef.validator.onStart(parallelRequestRef.headers, nextSpec.position);
                parallelRequestRef.owner.validator = sessionRef.validator;
                // Elapsed time is floored at 1 ms so a near-instant response cannot divide by
                // zero.
                double durationSeconds = Math.max(0.001d, (System.nanoTime() - currentNanos) / 1.0E9d);
                double parallelRate = parallelRequestRef.cachedBytes.length / durationSeconds;
                synchronized (sessionRef) {
                    long bytesAtCheck = sessionRef.bytesRead;
                    DataSpec dataRef = sessionRef.dataSpec;
                    long remainingBytes = dataRef.length;
                    if (remainingBytes == -1L) {
                        // With an unknown length, the remainder comes from the validator's content
                        // length minus the start position.
                        remainingBytes = sessionRef.validator.contentLength - dataRef.position;
                    }
                    long bytesLeftCheck = Math.max(0L, remainingBytes - bytesAtCheck);
                    // Once the measuring window has run past timeoutNanos, the measured rate
                    // counts as 0, leaving only the bandwidth argument.
                    double candidateThreshold = Math.max(bandwidthCopy, sessionRef.measuring && System.nanoTime() - sessionRef.windowStart >= sessionRef.timeoutNanos ? 0.0d : sessionRef.currentRate);
                    // Hand over only when the parallel request finishes the rest clearly sooner.
                    boolean shouldHandover;
                    // Example: threshold 100 KB/s, parallel 300 KB/s, 1000 KB left, 0.5 s taken;
                    // 10 s > 3.33 s + 0.5 s, so the switch happens. A threshold of 0 switches
                    // outright.
                    if (!(candidateThreshold <= 0.0d)) {
                        if (parallelRate >= 1.5d * candidateThreshold) {
                            double bytesLeft = bytesLeftCheck;
                            shouldHandover = bytesLeft / candidateThreshold > bytesLeft / parallelRate + durationSeconds;
                        } else {
                            shouldHandover = false;
                        }
                    } else {
                        shouldHandover = true;
                    }
                    // Any of these keeps the current request: session closed or cancelled, current
                    // request replaced, measuring stopped, nothing left, or the current request
                    // already read past the bytes the parallel one holds.
                    if (sessionRef.closed || sessionRef.scope.cancelReason.get() != null || sessionRef.current != currentRequestRef || !sessionRef.measuring || bytesLeftCheck == 0L
                            || sessionRef.bytesRead - offsetCopy >= parallelRequestRef.cachedBytes.length || !shouldHandover) {
                        sessionRef.restartTiming();
                    } else {
                        sessionRef.pendingSegment = parallelRequestRef;
                        sessionRef.pendingOffset = offsetCopy;
                        // Stops the finally block from closing the request now held in
                        // pendingSegment.
                        pinParallel = true;
                        sessionRef.restartTiming();
                        currentRequestRef.owner.cancellation.cancel("slow-node-handover");
                    }
                }
            } catch (IOException | RuntimeException e) {
                // Errors from opening or validating the parallel request are swallowed; the
                // session keeps its current request and restarts timing.
                sessionRef.restartTiming();
            }
        } finally {
            if (!pinParallel && parallelRequestRef != null) {
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    parallelRequestRef.closeOwner();
                } catch (IOException e) {
                }
            }
            synchronized (sessionRef) {
                sessionRef.locked = false;
            }
            sessionRef.owner.started.set(false);
        }
    }
}
