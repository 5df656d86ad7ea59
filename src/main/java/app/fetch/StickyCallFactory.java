/*
 * Builds OkHttp calls and records the newest one in currentCall so it can be canceled from
 * elsewhere. Once stickyCancel holds a reason, every new call is canceled as soon as it is made.
 * cancelCall uses the CallState flag so only the first request reaches RealCall.cancel; later
 * requests are only logged.
 */
package app.fetch;

import app.log.EventLog;

import java.util.concurrent.atomic.AtomicReference;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.internal.connection.RealCall;

public final class StickyCallFactory implements Call.Factory {
    public final OkHttpClient client;
    public final long timeout;
    public final int retryCount;
    public final AtomicReference<CallState> currentCall = new AtomicReference<>();
    public final AtomicReference<String> stickyCancel = new AtomicReference<>();

    public StickyCallFactory(OkHttpClient c, long t, int r) {
        this.client = c;
        this.timeout = t;
        this.retryCount = r;
    }

    @Override
    public final Call newCall(Request q) {
        // A RealCall is made directly for a non-WebSocket request.
        RealCall c = new RealCall(client, q, false);
        CallState s = new CallState(c);
        // The call is published before the sticky check, so a canceller that reads currentCall in
        // between still finds it.
        currentCall.set(s);
        String reason = stickyCancel.get();
        logState(s, "stickyCanceled=" + (reason != null));
        if (reason != null) {
            cancelCall(s, "sticky-after-publish");
        }
        return c;
    }

    public static void cancelCall(CallState s, String r) {
        // compareAndSet lets only one caller cancel a given call.
        if (s.cancelled.compareAndSet(false, true)) {
            logState(s, "source=".concat(r));
            try {
                ((RealCall) s.call).cancel();
                logState(s, "source=".concat(r));
            } catch (RuntimeException e) {
                // A runtime failure from cancel is logged and not propagated.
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
        // An empty detail adds no leading space.
        String detail = d.isEmpty() ? "" : " " + d;
        Thread t = Thread.currentThread();
        System.identityHashCode(t);
        t.getName();
        EventLog.trace();
    }
}
