package app.sequencing;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import app.foreground.Sentinel;
import app.foreground.SequenceSucceeded;
import kotlin.jvm.functions.Function0;

/**
 * The start gate of the download service (ForegroundStopCoordinator.startGate): startForeground
 * calls and physical stop work never overlap. A start announces itself in entrantCount before it
 * queues for the lock (startgate.StartEntry) and leaves after its call. Stop work (runSequence)
 * runs under the same lock when no start is in, and is deferred otherwise: it answers
 * Sentinel.ACCEPTED without running, and the ledger retries later.
 */
public final class FlowOperator {
    public final int kind;
    public final ReentrantLock lock = new ReentrantLock();
    public final AtomicInteger entrantCount = new AtomicInteger();

    public FlowOperator(int kind) {
        this.kind = kind;
    }

    /** Sentinel.ACCEPTED when deferred for a start, else SequenceSucceeded with the work's result. */
    public Object runSequence(Function0 work) {
        if (entrantCount.get() > 0) {
            return Sentinel.ACCEPTED;
        }
        lock.lock();
        try {
            if (entrantCount.get() > 0) {
                return Sentinel.ACCEPTED;
            }
            return new SequenceSucceeded(work.invoke());
        } finally {
            lock.unlock();
        }
    }
}
