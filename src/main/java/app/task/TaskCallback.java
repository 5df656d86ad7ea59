package app.task;

import app.fetch.LoadTask;
import app.fetch.SegmentPrefetcher;

/**
 * The app's merged callback under this name (an R8 class merge). Kind 8 (PrefetchedDataSource):
 * when the reader of a promoted prefetch closes, the prefetch task is released (cancelTask frees
 * what is still buffered and stops a download that has not finished).
 */
public final class TaskCallback implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public TaskCallback(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        ((SegmentPrefetcher) target).cancelTask((LoadTask) argument, "prefetch-consumed");
    }
}
