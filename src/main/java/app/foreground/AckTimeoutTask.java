/*
 * Runnable for timeouts keyed by a string: kind 0 hands a KeyedTask of kind 1 for the key to the
 * main thread, and any other kind abandons a pending download foreground start.
 */
package app.foreground;

public final class AckTimeoutTask implements Runnable {
    public final int kind;
    public final String key;

    public AckTimeoutTask(String key, int kind) {
        this.kind = kind;
        this.key = key;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String key = this.key;
        switch (kind) {
            case 0:
                CastBridge.runOnMain(new KeyedTask(key, 1));
                return;
            default:
                {
                    // Removing the entry makes this one-shot: if the start was already settled,
                    // nothing is found and the callback is not called again.
                    PendingStart pendingStart = (PendingStart) DownloadForegroundHub.pendingStarts.remove(key);
                    if (pendingStart != null) {
                        DownloadForegroundTask downloadForegroundTask = pendingStart.task;
                        long generation = downloadForegroundTask.generation;
                        // Drops the tracker entry for this generation and token, then reports the
                        // generation with reason start_ack_timeout and false.
                        ForegroundTimeoutTracker.removePending(generation, downloadForegroundTask.requestToken);
                        pendingStart.callback.invoke(DownloadForegroundHub.buildAcceptedInfo(generation, "start_ack_timeout", false));
                    }
                    return;
                }
        }
    }
}
