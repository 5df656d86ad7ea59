package app.foreground;

import kotlin.jvm.functions.Function0;

/**
 * The "queueLease" call of "x0.d1", run under the owner lock: while Dart holds the queue lease the
 * foreground service does not stop as idle between two tasks (ForegroundSession.deferred, reported
 * as queueLeaseActive). A claim (held) needs the current generation and a gate that is neither
 * closing nor stopping; a release needs only the current generation. Returns whether it was
 * accepted.
 */
public final class LeaseClaim implements Function0 {
    public final long generation;
    public final boolean held;

    public LeaseClaim(long generation, boolean held) {
        this.generation = generation;
        this.held = held;
    }

    @Override
    public Object invoke() {
        ForegroundSession gate = ForegroundTimeoutTracker.timeoutGate;
        synchronized (gate) {
            if (gate.generation != generation) {
                return Boolean.FALSE;
            }
            if (held) {
                ForegroundState2 state = gate.state;
                if (state == ForegroundState2.STOPPING_IDLE || state == ForegroundState2.CLOSING
                        || state == ForegroundState2.BLOCKED) {
                    return Boolean.FALSE;
                }
            }
            gate.deferred = held;
            return Boolean.TRUE;
        }
    }
}
