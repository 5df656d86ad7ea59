package app.foreground;

/**
 * Hands the outcome of StartJournalTask (dispatched or not, with its reason) to the ServiceStarter
 * on the main thread.
 */
public final class StartResultRunnable implements Runnable {
    public final ServiceStarter listener;
    public final boolean dispatched;
    public final String reason;

    public StartResultRunnable(ServiceStarter listener, boolean dispatched, String reason) {
        this.listener = listener;
        this.dispatched = dispatched;
        this.reason = reason;
    }

    @Override
    public void run() {
        listener.invoke(dispatched, reason);
    }
}
