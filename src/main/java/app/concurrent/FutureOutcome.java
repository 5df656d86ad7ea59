package app.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * What FutureAwaiter.await saw of one future: its value, or its failure or cancellation held as a
 * value, and whether the wait swallowed an interrupt of the waiting thread.
 */
public final class FutureOutcome {
    public final Object value;
    public final ExecutionException failure;
    public final CancellationException cancellation;
    public final boolean interrupted;

    public FutureOutcome(Object value, ExecutionException failure, CancellationException cancellation, boolean interrupted) {
        this.value = value;
        this.failure = failure;
        this.cancellation = cancellation;
        this.interrupted = interrupted;
    }

    /** Gives the waiting thread back the interrupt that the wait swallowed, if there was one. */
    public void release() {
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
