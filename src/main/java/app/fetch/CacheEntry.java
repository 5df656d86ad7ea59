/*
 * Names each new thread with the next value of an atomic counter, starting at 1, so threads
 * created at the same time get distinct numbers.
 */
package app.fetch;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Thread factory of SegmentPrefetcher's shared pool (kind 1): numbered daemon threads. */
public final class CacheEntry implements ThreadFactory {
    public final int kind;
    public final AtomicInteger count = new AtomicInteger();

    public CacheEntry(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "xht-hls-prefetch-" + count.incrementAndGet());
        // Daemon threads do not keep the process alive.
        thread.setDaemon(true);
        return thread;
    }
}
