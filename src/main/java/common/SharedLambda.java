package common;

import android.os.SystemClock;

import kotlin.jvm.functions.Function0;

/**
 * The app's merged no-argument lambda; kind picks the body. Only kind 9 is built
 * (FlutterHostTracker.clock): the monotonic clock in milliseconds (elapsedRealtime, which keeps
 * counting in deep sleep), boxed as a Long.
 */
public final class SharedLambda implements Function0<Object> {
    public final int kind;

    public SharedLambda(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return SystemClock.elapsedRealtime();
    }
}
