/*
 * Runs the reporter step through SafeThreadQuitter.runAndRecordFirstError, stores whether it
 * succeeded in the shared flag, and then releases a thread waiting on the latch.
 */
package com.sytedor.tbg.wjapp.player;

import app.foreground.MethodReference;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RenderStopTask implements Function0 {
    public final AtomicBoolean result;
    public final SafeThreadQuitter quitter;
    public final MethodReference reporter;
    public final AtomicReference error;
    public final CountDownLatch latch;

    public RenderStopTask(AtomicBoolean result, SafeThreadQuitter quitter, MethodReference reporter, AtomicReference error, CountDownLatch latch) {
        this.result = result;
        this.quitter = quitter;
        this.reporter = reporter;
        this.error = error;
        this.latch = latch;
    }

    @Override
    public final Object invoke() {
        boolean succeeded = SafeThreadQuitter.runAndRecordFirstError(this.reporter, this.error);
        this.result.set(succeeded);
        // The latch is counted down after the result is set, so a thread returning from await sees
        // the flag.
        this.latch.countDown();
        return Unit.INSTANCE;
    }
}
