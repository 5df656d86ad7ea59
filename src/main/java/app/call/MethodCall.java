package app.call;

import androidx.media3.datasource.DataSource;

/**
 * The running load of one prefetch task (DispatchRunnable kind 1): target is its CacheDataSource,
 * which SegmentPrefetcher.cancelTask releases; close ends the load.
 */
public final class MethodCall {
    public final Object target;
    public final int taskId;
    public final int uriHash;

    public MethodCall(Object target, int taskId, int uriHash) {
        this.target = target;
        this.taskId = taskId;
        this.uriHash = uriHash;
    }

    /** Closes the source; a failure to close is not the load's failure. */
    public void close() {
        try {
            ((DataSource) target).close();
        } catch (Exception ignored) {
        }
    }
}
