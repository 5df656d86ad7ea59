/*
 * Delivers a method-channel reply by storing either the result or an IOException and then
 * releasing the latch. Each callback stores its value before counting down, so a thread woken from
 * await sees that value.
 */
package app.fetch;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

// Hands the channel's reply to the thread waiting on the latch.
public final class BridgeCallback implements io.flutter.plugin.common.MethodChannel.Result {
    public final AtomicReference resultRef;
    public final CountDownLatch latch;
    public final AtomicReference errorRef;

    public BridgeCallback(AtomicReference resultRef, CountDownLatch latch, AtomicReference errorRef) {
        this.resultRef = resultRef;
        this.latch = latch;
        this.errorRef = errorRef;
    }

    @Override
    public final void success(Object result) {
        resultRef.set(result);
        latch.countDown();
    }

    @Override
    public final void error(String errorCode, String errorMessage, Object errorDetails) {
        // The message is used when present; a null or empty message falls back to the error code.
        final IOException ex = new IOException(errorMessage != null && !errorMessage.isEmpty() ? errorMessage : errorCode);
        errorRef.set(ex);
        latch.countDown();
    }

    @Override
    public final void notImplemented() {
        // A channel with no handler counts as an error, so the waiting thread fails instead of
        // reading a null result.
        errorRef.set(new IOException("Playback refresh bridge is not implemented"));
        latch.countDown();
    }
}
