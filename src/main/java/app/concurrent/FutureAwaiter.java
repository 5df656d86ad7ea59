package app.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/** Waits for a future without giving up on an interrupt (RequestRacer's backup attempt, DispatchTask4 kind 7). */
public final class FutureAwaiter {
    private FutureAwaiter() {}

    /**
     * Waits until the future is done. An interrupt does not end the wait: it is noted in the outcome,
     * and FutureOutcome.release gives it back. A failure or a cancellation of the future is returned
     * in the outcome, not thrown.
     */
    public static FutureOutcome await(Future future) {
        boolean interrupted = false;
        while (true) {
            try {
                return new FutureOutcome(future.get(), null, null, interrupted);
            } catch (InterruptedException e) {
                interrupted = true;
            } catch (ExecutionException e) {
                return new FutureOutcome(null, e, null, interrupted);
            } catch (CancellationException e) {
                return new FutureOutcome(null, null, e, interrupted);
            }
        }
    }
}
