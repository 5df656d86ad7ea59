/*
 * Provides a media DataSource whose stream comes from RequestRacer.race and is read through the
 * returned FetchContinuation. When a read fails, it first tries a continuation handed over by a
 * PlaybackSession, then re-races from the current position, adding an If-Range validator when one
 * exists. Each open creates a new CancelScope, and older scopes wait in pendingEntries until their
 * registrations are empty, so dispatchRelease can cancel every live scope. The lock guards only
 * the scope fields, state and the pending-restart flags. Listeners are cast to
 * DefaultBandwidthMeter and receive the start, byte-count and end events.
 */
package app.fetch;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource.HttpDataSourceException;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import app.log.EventLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class CacheDataSource implements DataSource {
    /**
     * state starts IDLE, open sets OPENING, openEntry sets OPEN and releaseEntry sets CLOSED;
     * dispatchRelease defers a cancel only while IDLE or OPENING.
     */
    private static final int IDLE = 1;
    private static final int OPENING = 2;
    private static final int OPEN = 3;
    private static final int CLOSED = 4;

    public final ArrayList<TransferListener> listeners = new ArrayList<>();
    public final RequestRacer owner;
    public final HashMap<String, String> requestProps;
    public final String cacheKey;
    public final int retryLimit;
    public final Object lock = new Object();
    /**
     * Holds scopes that were replaced or released but still have registrations, so they can still
     * be canceled.
     */
    public final ArrayList<CancelScope> pendingEntries = new ArrayList<>();

    public CancelScope cacheEntry;
    public FetchContinuation upstream;
    public DataSpec requestSpec;
    public Uri uri;
    /**
     * Validator built from the first response's headers; it is null when rescue is off or the
     * headers yield none, and its presence permits resuming after bytes were read.
     */
    public ResponseSink etag;
    /**
     * Volatile so that dispatchRelease sees the current session without taking the lock.
     */
    public volatile PlaybackSession activeSession;
    public boolean opened;
    /**
     * Bytes delivered since open; it is the offset for retries and for handover catch-up.
     */
    public long position;
    /**
     * Reset on open and close, and capped at 2 re-races per open.
     */
    public int retryCount;
    /**
     * A release that arrives before a scope exists is stored here and applied to the next scope
     * that openEntry creates.
     */
    public boolean pendingRestart;
    public String pendingReason = "external";
    public int state = 1;

    public CacheDataSource(RequestRacer o, Map<String, String> p, String k, int r) {
        this.owner = o;
        this.requestProps = new HashMap<>(p);
        this.cacheKey = k;
        this.retryLimit = r;
    }

    @Override
    public final void addTransferListener(TransferListener listener) {
        listeners.add(listener);
    }

    @Override
    public final long open(DataSpec dataSpec) throws InterruptedIOException {
        try {
            boolean complete = false;
            synchronized (lock) {
                // OPENING is set before any upstream work so a concurrent dispatchRelease is
                // remembered rather than lost.
                state = OPENING;
                pruneEntries();
            }
            try {
                // Ends any earlier upstream, session and transfer before the new request starts.
                closeUpstream(true);
                CancelScope entry = openEntry();
                complete = true;
                return openSourceResource(dataSpec, entry);
            } finally {
                // complete is set before openSourceResource runs, so only a failure in
                // closeUpstream or openEntry releases the scope here.
                if (!complete) {
                    releaseEntry();
                }
            }
        } catch (Throwable t) {
            // sneakyThrow lets the checked exception escape unchanged despite the narrower throws
            // clause.
            throw sneakyThrow(t);
        }
    }

    private long openSourceResource(DataSpec dataSpec, CancelScope entry) throws IOException {
        entry.throwIfCanceled();
        requestSpec = dataSpec;
        uri = dataSpec.uri;
        position = 0L;
        retryCount = 0;
        System.identityHashCode(this);
        EventLog.logRequest(dataSpec);
        EventLog.trace();
        // race returns the continuation whose headers, owner and startOffset are used below.
        upstream = owner.race(dataSpec, requestProps, cacheKey, -1, entry, retryLimit, false);
        try {
            // If the scope was canceled during the race, the new upstream is closed while the
            // session and transfer state are kept before rethrowing.
            entry.throwIfCanceled();
        } catch (InterruptedIOException e) {
            closeUpstream(false);
            throw e;
        }
        // Marks that an onTransferEnd is owed when this transfer is fully closed.
        opened = true;
        // Only with rescue enabled, the validator is shared with the upstream owner and a
        // PlaybackSession is created to track the read rate and supply handovers.
        if (owner.rescueEnabled) {
            etag = ResponseSink.create(upstream.headers);
            if (etag != null) {
                etag.onStart(upstream.headers, dataSpec.position);
                upstream.owner.validator = etag;
            }
            activeSession = new PlaybackSession(owner, dataSpec, requestProps, cacheKey, entry, upstream);
        }
        // Each listener must be a DefaultBandwidthMeter; each one is told that a network transfer
        // started.
        for (TransferListener l : listeners) {
            ((DefaultBandwidthMeter) l).onTransferStart(this, dataSpec, true);
        }
        System.identityHashCode(this);
        upstream.ownerIndex();
        long start = upstream.startOffset;
        EventLog.trace();
        return upstream.startOffset;
    }

    @Override
    public final int read(byte[] b, int o, int n) throws HttpDataSourceException, InterruptedIOException {
        try {
            CancelScope entry = activeEntry();
            if (entry != null) {
                entry.throwIfCanceled();
            }
            FetchContinuation i = upstream;
            // Once a failed retry or a close has cleared upstream, reads report end of input.
            if (i == null) {
                return -1;
            }
            PlaybackSession session = activeSession;
            if (session != null) {
                // A pending handover is adopted before reading, so the next bytes come from the
                // replacement at the same position.
                FetchContinuation next = session.handover(i, position);
                if (next != null) {
                    upstream = next;
                    i = next;
                }
                long p = position;
                synchronized (session) {
                    session.current = i;
                    session.bytesRead = p;
                    // Timing is measured only when the session is open and the continuation has
                    // read past its cached bytes. A gap of more than 500 ms since the last read
                    // resets stallNanos, so pauses by the caller are not counted as stalls.
                    session.measuring = !session.closed && i.position >= i.cachedBytes.length;
                    long now = session.windowStart = System.nanoTime();
                    if (session.lastReadNanos != 0L && now - session.lastReadNanos > TimeUnit.MILLISECONDS.toNanos(500L)) {
                        session.stallNanos = 0L;
                    }
                }
            }
            try {
                int c;
                int max;
                try {
                    c = i.read(b, o, n);
                    // max turns the end-of-input value -1 into 0 bytes for the session.
                    max = Math.max(0, c);
                } catch (Throwable t) {
                    if (session != null) {
                        // A failed read still reports 0 bytes, so the timing window is closed and
                        // measuring is cleared.
                        session.onBytesRead(0);
                    }
                    throw t;
                }
                if (session != null) {
                    session.onBytesRead(max);
                }
                if (c > 0) {
                    // position advances only on positive counts; a count of 0 is returned without
                    // effect.
                    position += c;
                    DataSpec dataSpec = requestSpec;
                    if (dataSpec != null) {
                        for (TransferListener l : listeners) {
                            DefaultBandwidthMeter meter = (DefaultBandwidthMeter) l;
                            // The meter's byte counter is updated under its own monitor.
                            synchronized (meter) {
                                // Transfers flagged as not using the full network speed are not sampled.
                                if ((dataSpec.flags & 8) == 8) {
                                    continue;
                                }
                                meter.sampleBytesTransferred += c;
                            }
                        }
                    }
                } else if (c == -1) {
                    System.identityHashCode(this);
                    i.ownerIndex();
                    EventLog.trace();
                    return c;
                }
                return c;
            } catch (IOException e) {
                // First recovery step: if the scope is not canceled and a handover is pending, the
                // read is repeated on the replacement.
                if (session != null) {
                    CancelScope cancel = activeEntry();
                    if (cancel == null || cancel.cancelReason.get() == null) {
                        FetchContinuation next = session.handover(i, position);
                        if (next != null) {
                            upstream = next;
                            return read(b, o, n);
                        }
                    }
                }
                // With rescue on, once bytes were delivered and there is no validator, resuming
                // mid-stream is not attempted.
                if (owner.rescueEnabled && position > 0L && etag == null) {
                    throw e;
                }
                // Second recovery step: a re-race happens at most twice per open, and only when
                // the owner index is non-negative, the scope is not canceled and the failure is
                // classified as retryable.
                if (i.ownerIndex() >= 0 && retryCount < 2) {
                    CancelScope failed = activeEntry();
                    if (failed == null || failed.cancelReason.get() == null) {
                        if (RequestRacer.isRetryable(RequestRacer.classifyFailure(e))) {
                            DataSpec spec = requestSpec;
                            if (spec == null) {
                                throw e;
                            }
                            int previous = i.ownerIndex();
                            closeUpstream(false);
                            CancelScope entry2 = activeEntry();
                            if (entry2 == null) {
                                throw new InterruptedIOException("custom node data source has no active cancellation scope");
                            }
                            entry2.throwIfCanceled();
                            // subrange resumes where the caller stopped: a spec at position 1000
                            // with 5000 bytes read resumes at 6000 with its length reduced by
                            // 5000.
                            DataSpec retrySpec = spec.subrange(position);
                            if (etag != null) {
                                HashMap<String, String> h = new HashMap<>(retrySpec.httpRequestHeaders);
                                // Under HTTP If-Range, the server sends only the requested range
                                // if the entity tag still matches.
                                h.put("If-Range", etag.etag);
                                DataSpec.Builder builder = retrySpec.buildUpon();
                                builder.httpRequestHeaders = h;
                                retrySpec = builder.build();
                            }
                            retryCount++;
                            System.identityHashCode(this);
                            String target = spec.uri.toString();
                            EventLog.trace();
                            // The failed owner's index is passed to race along with the resumed
                            // spec.
                            upstream = owner.race(retrySpec, requestProps, cacheKey, previous, entry2, retryLimit, false);
                            try {
                                entry2.throwIfCanceled();
                                if (etag != null) {
                                    etag.onStart(upstream.headers, retrySpec.position);
                                    upstream.owner.validator = etag;
                                }
                            } catch (IOException retryFetchFailure) {
                                closeUpstream(false);
                                throw retryFetchFailure;
                            }
                            System.identityHashCode(this);
                            upstream.ownerIndex();
                            EventLog.trace();
                            // The read is repeated on the new upstream, and retryCount bounds how
                            // many times this path repeats.
                            return read(b, o, n);
                        }
                    }
                }
                System.identityHashCode(this);
                i.ownerIndex();
                EventLog.trace();
                throw e;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public final Uri getUri() {
        FetchContinuation i = upstream;
        // Prefers the URI of the live data source, then the continuation's URI, then the URI from
        // the spec.
        Uri u = i == null ? null : i.owner.dataSource.getUri();
        if (u == null && i != null) {
            u = i.uri;
        }
        return u == null ? uri : u;
    }

    @Override
    public final Map<String, java.util.List<String>> getResponseHeaders() {
        FetchContinuation i = upstream;
        if (i == null) {
            return Collections.emptyMap();
        }
        Map<String, java.util.List<String>> h = i.owner.dataSource.getResponseHeaders();
        // When the live source reports no headers, the headers recorded on the continuation are
        // returned.
        return h.isEmpty() ? i.headers : h;
    }

    @Override
    public final void close() {
        CancelScope entry = activeEntry();
        System.identityHashCode(this);
        EventLog.trace();
        try {
            // The nested finally blocks release the scope and reset the fields even if closing the
            // upstream throws.
            closeUpstream(true);
        } finally {
            try {
                releaseEntry();
            } finally {
                requestSpec = null;
                uri = null;
                position = 0L;
                retryCount = 0;
            }
        }
    }

    /**
     * Cancels the current scope and every pending scope with reason r, after closing any session.
     * If nothing is open yet, the reason is kept so the next openEntry cancels its scope at once.
     * Every scope gets cancel before any gets cancelInterrupting.
     */
    public void dispatchRelease(String r) {
        PlaybackSession p = activeSession;
        if (p != null) {
            p.close();
        }
        ArrayList<CancelScope> s;
        synchronized (lock) {
            pruneEntries();
            if (state == IDLE || state == OPENING) {
                pendingRestart = true;
                pendingReason = r;
            }
            // The scopes are copied under the lock and canceled outside it.
            s = new ArrayList<>(pendingEntries);
            CancelScope current = cacheEntry;
            if (current != null) {
                s.add(current);
            }
        }
        System.identityHashCode(this);
        s.size();
        Thread.currentThread().getName();
        EventLog.trace();
        for (CancelScope e : s) {
            System.identityHashCode(this);
            long id = e.scopeId;
            EventLog.trace();
            e.cancel(r);
        }
        for (CancelScope e : s) {
            System.identityHashCode(this);
            long id = e.scopeId;
            EventLog.trace();
            e.cancelInterrupting(r);
        }
    }

    /**
     * Replaces the current scope, parking the old one in pendingEntries; a deferred release is
     * applied to the new scope after leaving the lock.
     */
    public CancelScope openEntry() {
        CancelScope t = new CancelScope();
        String reason;
        synchronized (lock) {
            if (cacheEntry != null) {
                pendingEntries.add(cacheEntry);
            }
            cacheEntry = t;
            state = OPEN;
            if (pendingRestart) {
                pendingRestart = false;
                reason = pendingReason;
            } else {
                reason = null;
            }
            pruneEntries();
        }
        System.identityHashCode(this);
        EventLog.trace();
        if (reason != null) {
            t.cancel(reason);
            t.cancelInterrupting(reason);
        }
        return t;
    }

    /**
     * Parks the current scope, marks the source CLOSED and drops any deferred restart.
     */
    public void releaseEntry() {
        synchronized (lock) {
            if (cacheEntry != null) {
                pendingEntries.add(cacheEntry);
                cacheEntry = null;
            }
            state = CLOSED;
            pendingRestart = false;
            pruneEntries();
        }
    }

    public CancelScope activeEntry() {
        synchronized (lock) {
            return cacheEntry;
        }
    }

    /**
     * With e true, this is a full end that also closes the session, drops the validator and sends
     * onTransferEnd once per open. With e false, it only swaps out the upstream and keeps the
     * session and validator. A close failure is rethrown only after the listeners are notified.
     */
    public void closeUpstream(boolean e) {
        IOException failure = null;
        if (e) {
            PlaybackSession s = activeSession;
            activeSession = null;
            if (s != null) {
                s.close();
            }
            etag = null;
        }
        FetchContinuation i = upstream;
        upstream = null;
        if (i != null) {
            try {
                i.closeOwner();
            } catch (IOException closeFailure) {
                failure = closeFailure;
            }
        }
        if (e && opened) {
            opened = false;
            DataSpec s2 = requestSpec;
            if (s2 != null) {
                for (TransferListener l : listeners) {
                    ((DefaultBandwidthMeter) l).onTransferEnd(this, s2, true);
                }
            }
        }
        if (failure != null) {
            throw sneakyThrow(failure);
        }
    }

    public void pruneEntries() {
        java.util.Iterator<CancelScope> it = pendingEntries.iterator();
        while (it.hasNext()) {
            CancelScope e = it.next();
            // A scope with no registrations left has nothing to cancel, so it is dropped.
            if (e.registrations.isEmpty()) {
                it.remove();
            }
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
