/*
 * State of one segment download: its id, its cached segment, a PrefetchBuffer created against the
 * shared BufferBudget, and the future, loader and flags that SegmentPrefetcher sets and reads.
 */
package app.fetch;

import app.call.MethodCall;

import java.util.concurrent.Future;

public final class LoadTask {
    public final int taskId;
    public final CachedSegment entry;
    public final PrefetchBuffer reader;
    public volatile Future future;
    public MethodCall loader;
    public boolean detached;
    public boolean finished;
    public boolean cancelled;

    public LoadTask(int taskId, CachedSegment entry, BufferBudget bufferBudget) {
        this.taskId = taskId;
        this.entry = entry;
        this.reader = new PrefetchBuffer(bufferBudget, taskId, entry.uri);
    }
}
