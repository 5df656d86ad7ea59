/*
 * Each new race thread is named with the next value of a shared atomic counter, from 1 upward, so
 * threads created concurrently get distinct numbers.
 */
package app.fetch;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Thread factory of RequestRacer's pool (kind 0): numbered daemon threads. */
public final class FutureTickCounter implements ThreadFactory {
    public final int kind;
    public final AtomicInteger count = new AtomicInteger();

    public FutureTickCounter(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "xht-node-race-" + count.incrementAndGet());
        // As a daemon, a race thread does not hold up process exit.
        thread.setDaemon(true);
        return thread;
    }
}
