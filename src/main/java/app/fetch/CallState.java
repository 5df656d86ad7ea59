package app.fetch;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pairs a call with a one-shot cancelled flag, so cancellation runs at most once per call.
 */
public final class CallState {
    public final O2.e_2 call;
    public final AtomicBoolean cancelled = new AtomicBoolean();

    public CallState(O2.e_2 c) {
        this.call = c;
    }
}
