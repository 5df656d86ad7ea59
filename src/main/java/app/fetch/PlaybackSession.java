/*
 * Tracks the read rate of one open stream and swaps in a replacement continuation. Before each
 * read, CacheDataSource sets current, bytesRead, measuring and windowStart under this session's
 * monitor. It then calls onBytesRead, which folds 500 ms windows into currentRate, slowNanos and
 * stallNanos. When pendingSegment is set, handover reads it forward to the reader's position and
 * makes it current. close stops the scheduled work and disposes of a replacement that was never
 * taken.
 */
package app.fetch;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource.HttpDataSourceException;
import app.foreground.DispatchTask2;
import app.foreground.NamedThreadFactory;
import app.log.EventLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class PlaybackSession implements AutoCloseable {
    /**
     * Shared by all sessions: a single scheduler thread runs the 100 ms refresh tasks.
     */
    public static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(3));
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new NamedThreadFactory(4));

    public final RequestRacer owner;
    public final DataSpec dataSpec;
    public final HashMap<String, String> headers;
    public final String cacheKey;
    public final CancelScope scope;
    public final ResponseSink validator;
    public final ScheduledFuture<?> refreshTask;
    public final long timeoutNanos = TimeUnit.MILLISECONDS.toNanos(2000L);

    public Future<?> future;
    public FetchContinuation current;
    public FetchContinuation pendingSegment;
    /**
     * Stream offset where pendingSegment begins; handover discards the reader position minus this
     * value.
     */
    public long pendingOffset;
    public long bytesRead;

    public long windowStart;
    public long windowBytes;
    public long windowNanos;
    public long stallNanos;
    public long slowNanos;
    public double maxRate;
    public double currentRate;
    public boolean measuring;
    public boolean closed;
    public boolean locked;
    public boolean lockReleased;

    public long lastCheck;
    public int counter;
    public long lastReadNanos;

    public PlaybackSession(
            RequestRacer o,
            DataSpec d,
            HashMap<String, String> h,
            String k,
            CancelScope s,
            FetchContinuation c
    ) {
        this.owner = o;
        this.dataSpec = d;
        this.headers = new HashMap<>(h);
        this.cacheKey = k;
        this.scope = s;
        this.current = c;
        this.validator = ResponseSink.create(c.headers);
        // The starting rate is in bytes per second, treating readDuration as milliseconds: 200000
        // cached bytes over 400 ms gives 500000. Math.max avoids dividing by zero.
        this.maxRate = c.cachedBytes.length * 1000.0 / Math.max(1L, c.owner.timings.readDuration());
        this.currentRate = maxRate;
        // The refresh task runs only when a validator exists; otherwise restartTiming is called
        // instead.
        this.refreshTask = validator == null ? null : SCHEDULER.scheduleWithFixedDelay(new DispatchTask2(19, this), 100L, 100L, TimeUnit.MILLISECONDS);
        if (validator != null) {
            return;
        }
        restartTiming();
    }

    public FetchContinuation handover(FetchContinuation i, long p) throws HttpDataSourceException {
        try {
            FetchContinuation n;
            long r;
            synchronized (this) {
                n = pendingSegment;
                // Returns null when nothing is pending, when the reader has moved to another
                // continuation, or when the session is closed.
                if (n == null || current != i || closed) {
                    return null;
                }
                pendingSegment = null;
                // For a reader at 9000 and a replacement starting at 8192, 808 bytes are read and
                // dropped; a negative gap closes the replacement and fails.
                r = p - pendingOffset;
                if (r < 0L) {
                    try {
                        n.closeOwner();
                    } catch (IOException ignored) {
                    }
                    throw new IOException("rescue handover moved backwards");
                }
            }

            try {
                scope.throwIfCanceled();
                // The old continuation's budget is handed over and the old continuation is closed
                // before the catch-up reads.
                i.handOverBudget(n);
                i.closeOwner();
                byte[] b = new byte[16 * 1024];
                while (r > 0L) {
                    int c = n.read(b, 0, (int) Math.min(r, b.length));
                    // An end of input before the skip is done fails the handover.
                    if (c == -1) {
                        throw new IOException("rescue ended before handover position");
                    }
                    r -= c;
                }
                scope.throwIfCanceled();
                synchronized (this) {
                    this.current = n;
                    // Rates are reseeded from the new continuation's cache and the measuring
                    // windows are cleared.
                    double b4 = n.cachedBytes.length * 1000.0 / Math.max(1L, n.owner.timings.readDuration());
                    this.currentRate = b4;
                    this.maxRate = b4;
                    this.windowBytes = 0L;
                    this.windowNanos = 0L;
                    this.slowNanos = 0L;
                }
                restartTiming();
                return n;
            } catch (Throwable e) {
                try {
                    // Any failure during the catch-up closes the replacement before rethrowing.
                    n.closeOwner();
                } catch (IOException ignored) {
                }
                throw e;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public synchronized void onBytesRead(int b) {
        if (measuring) {
            // Each read counts as at least 1 ns.
            long e = Math.max(1L, System.nanoTime() - windowStart);
            windowNanos += e;
            if (b > 0) {
                windowBytes += b;
            }
            // After 500 ms, 250000 bytes gives 500000 B/s. Below half of maxRate, the window adds
            // to slowNanos; otherwise slowNanos resets and maxRate may rise.
            if (windowNanos >= TimeUnit.MILLISECONDS.toNanos(500L)) {
                currentRate = windowBytes * 1e9d / windowNanos;
                if (currentRate < maxRate * 0.50d) {
                    slowNanos += windowNanos;
                } else {
                    slowNanos = 0L;
                    maxRate = Math.max(maxRate, currentRate);
                }
                // Stall time builds up while the connection pool has a snapshot usable at the
                // current rate.
                if (owner.connectionPool.findUsableSnapshot(currentRate) != null) {
                    stallNanos += windowNanos;
                } else {
                    stallNanos = 0L;
                }
                windowNanos = 0L;
                windowBytes = 0L;
            }
        }
        if (b > 0) {
            bytesRead += b;
        }
        // Cleared after every read, so only a read that CacheDataSource marked as measured is
        // timed.
        measuring = false;
        lastReadNanos = System.nanoTime();
    }

    public void restartTiming() {
        long id = scope.scopeId;
        EventLog.trace();
    }

    @Override
    public void close() {
        final FetchContinuation s;
        synchronized (this) {
            // Only the first call to close has any effect.
            if (closed) {
                return;
            }
            closed = true;
            measuring = false;
            ScheduledFuture<?> r = refreshTask;
            if (r != null) {
                r.cancel(false);
            }
            Future<?> f = future;
            if (f != null) {
                f.cancel(true);
            }
            // The owner's started flag is reset only if this session holds it and has not released
            // it.
            if (locked && !lockReleased) {
                locked = false;
                owner.started.set(false);
            }
            s = pendingSegment;
            pendingSegment = null;
        }
        if (s != null) {
            // A replacement that was never taken is passed to EXECUTOR outside the monitor.
            EXECUTOR.execute(new DispatchTask2(20, s));
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
