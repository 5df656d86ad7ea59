package app.pip;

import app.fetch.AttemptResult;
import app.fetch.RequestRacer;
import app.fetch.ResourceFetcher;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Clean-up of one attempt after RequestRacer.cancelOthers (the racer's pool runs it): waits for
 * the cancelled attempt to end and closes whatever it left open, so its permits come back and its
 * registration leaves the scope.
 */
public final class PipStateRunnable implements Runnable {
    public final RequestRacer racer;
    public final ResourceFetcher fetcher;
    public final Future future;
    public final String reason;

    public PipStateRunnable(RequestRacer racer, ResourceFetcher fetcher, Future future, String reason) {
        this.racer = racer;
        this.fetcher = fetcher;
        this.future = future;
        this.reason = reason;
    }

    @Override
    public void run() {
        try {
            AttemptResult result = (AttemptResult) future.get();
            if (result.continuation != null) {
                result.continuation.closeOwner();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            fetcher.closeQuietly();
        } catch (ExecutionException | IOException | RuntimeException e) {
            fetcher.closeQuietly();
        }
    }
}
