/*
 * Deferred call that, when invoked, wraps its generation and token in a ServiceStartGate, runs it
 * through ForegroundStopCoordinator.withLedger, and returns the result cast to
 * ForegroundAcquireDecision.
 */
package app.foreground;

import kotlin.jvm.functions.Function0;

public final class LazyValue implements Function0 {
    public final long generation;
    public final String token;

    public LazyValue(long generation, String token) {
        this.generation = generation;
        this.token = token;
    }

    @Override
    public final Object invoke() {
        ForegroundTimeoutTracker tracker = ForegroundTimeoutTracker.instance;
        return (ForegroundAcquireDecision) ForegroundStopCoordinator.withLedger(new ServiceStartGate(this.generation, token));
    }
}
