/*
 * Deferred check that asks the shared timeout gate to confirm an open for a fixed generation and
 * service start token, and returns the boolean answer boxed as the function's result.
 */
package app.foreground;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class TimeoutGateCheck implements Function0 {
    public final int kind;
    public final long generation;
    public final long serviceStartToken;

    public TimeoutGateCheck(int kind, long generation, long serviceStartToken) {
        this.kind = kind;
        this.generation = generation;
        this.serviceStartToken = serviceStartToken;
    }

    @Override
    public final Object invoke() {
        boolean result;
        // Both kinds make the same confirmOpen call, so kind does not change the answer.
        switch (this.kind) {
            case 0:
                {
                    ForegroundSession gate = ForegroundTimeoutTracker.timeoutGate;
                    // If timeoutGate has not been set, the call throws
                    // UninitializedPropertyAccessException instead of returning; the throw null
                    // after it is never reached.
                    if (gate == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                        throw null;
                    }
                    result = gate.confirmOpen(this.generation, this.serviceStartToken);
                    break;
                }
            default:
                {
                    ForegroundSession gate = ForegroundTimeoutTracker.timeoutGate;
                    if (gate == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                        throw null;
                    }
                    result = gate.confirmOpen(this.generation, this.serviceStartToken);
                    break;
                }
        }
        return result;
    }
}
