package app.fetch;

import app.log.EventLog;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Remembers the most recent call. Once stickyCancel holds a reason, every call created afterwards
 * is cancelled right after creation.
 */
public final class StickyCallFactory implements O2.d_2 {
    public final O2.C_2 client;
    public final long timeout;
    public final int retryCount;
    public final AtomicReference<CallState> currentCall = new AtomicReference<>();
    public final AtomicReference<String> stickyCancel = new AtomicReference<>();

    public StickyCallFactory(O2.C_2 c, long t, int r) {
        this.client = c;
        this.timeout = t;
        this.retryCount = r;
    }

    @Override
    public final O2.e_2 a(O2.E_2 q) {
        S2.j_2 c = new S2.j_2(client, q);
        CallState s = new CallState(c);
        // Published before stickyCancel is read.
        currentCall.set(s);
        String reason = stickyCancel.get();
        logState(s, "stickyCanceled=" + (reason != null));
        if (reason != null) {
            cancelCall(s, "sticky-after-publish");
        }
        return c;
    }

    /**
     * compareAndSet makes this idempotent; repeat requests only log. A RuntimeException from
     * cancelling is logged, not propagated.
     */
    public static void cancelCall(CallState s, String r) {
        if (s.cancelled.compareAndSet(false, true)) {
            logState(s, "source=".concat(r));
            try {
                ((S2.j_2) s.call).e();
                logState(s, "source=".concat(r));
            } catch (RuntimeException e) {
                logState(s, "source=" + r + " error=" + EventLog.describe(e));
            }
        } else {
            logState(s, "source=".concat(r));
        }
    }

    public static void logState(CallState s, String d) {
        if (s != null) {
            System.identityHashCode(s.call);
        }
        String detail = d.isEmpty() ? "" : " " + d;
        Thread t = Thread.currentThread();
        System.identityHashCode(t);
        t.getName();
        EventLog.trace();
    }
}
