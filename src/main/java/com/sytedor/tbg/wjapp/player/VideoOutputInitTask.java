/*
 * Runs a video output initializer unless the quitter is already released. It records that
 * initialization started and whether the initializer reported ready, and stores any failure in the
 * shared error reference. It runs the reporter step when setup did not succeed or the quitter was
 * released meanwhile, and records that step's result in failure. The latch is counted down at the
 * end, including when the quitter was released beforehand, so a waiting thread can read all of
 * these atomics.
 */
package com.sytedor.tbg.wjapp.player;

import app.foreground.MethodReference;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class VideoOutputInitTask implements Function0 {
    public final SafeThreadQuitter quitter;
    public final AtomicBoolean started;
    public final AtomicBoolean ready;
    public final MethodReference initializer;
    public final AtomicReference error;
    public final AtomicBoolean failure;
    public final MethodReference reporter;
    public final CountDownLatch latch;

    public VideoOutputInitTask(SafeThreadQuitter quitter, AtomicBoolean started, AtomicBoolean ready, MethodReference initializer, AtomicReference error, AtomicBoolean failure, MethodReference reporter, CountDownLatch latch) {
        this.quitter = quitter;
        this.started = started;
        this.ready = ready;
        this.initializer = initializer;
        this.error = error;
        this.failure = failure;
        this.reporter = reporter;
        this.latch = latch;
    }

    @Override
    public final Object invoke() {
        SafeThreadQuitter quitter = this.quitter;
        AtomicBoolean initialized = started;
        AtomicBoolean atomicReady = ready;
        MethodReference initializer = this.initializer;
        AtomicReference error = this.error;
        AtomicBoolean failure = this.failure;
        MethodReference reporter = this.reporter;
        CountDownLatch countDownLatch = latch;
        // A released quitter skips initialization, so started stays false and the reporter step
        // does not run.
        if (!quitter.released) {
            initialized.set(true);
            try {
                atomicReady.set((Boolean) initializer.invoke());
                if (!atomicReady.get()) {
                    // A false result is turned into an error, so the waiter always has a cause to
                    // read.
                    error.set(new IllegalStateException("Exo video output resources are unavailable"));
                }
            } catch (Throwable initializerError) {
                // Throwables are stored rather than rethrown, so control still reaches the latch
                // below.
                error.set(initializerError);
            } finally {
                // Clean up when initialization did not succeed or the quitter was released meanwhile.
                if (!atomicReady.get() || quitter.released) {
                    failure.set(SafeThreadQuitter.runAndRecordFirstError(reporter, error));
                }
            }
        }
        // Counted down after every atomic write, so a thread returning from await sees them.
        countDownLatch.countDown();
        return Unit.INSTANCE;
    }
}
