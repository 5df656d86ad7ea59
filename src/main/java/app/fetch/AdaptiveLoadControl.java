package app.fetch;

import androidx.media3.exoplayer.LoadControl;
import app.util.QueryBase;

/**
 * The player's load control: how much media it buffers, as a duration sized by the device's
 * memory class (QueryBase.computeTimeouts) and held at 45 s for five minutes after memory
 * pressure. targetBufferBytes is that duration at BYTES_PER_MS, and the allocator's pool is
 * trimmed to it; SegmentBufferMonitor holds HLS segment reads while the allocator is that full.
 */
public final class AdaptiveLoadControl implements LoadControl {
    /** 2 Mbit/s: the stream rate the byte target assumes. */
    public static final int BYTES_PER_MS = 250;

    public final ByteArrayPool allocator = new ByteArrayPool();
    /** The device's normal buffer duration. */
    public final int normalBufferDurationMs;
    public volatile int bufferDurationMs;
    public volatile int targetBufferBytes;

    public AdaptiveLoadControl(int bufferDurationMs, int normalBufferDurationMs) {
        this.bufferDurationMs = bufferDurationMs;
        this.normalBufferDurationMs = normalBufferDurationMs;
        applyBufferTarget();
    }

    /** Derives the byte target from bufferDurationMs and trims the allocator's pool to it. */
    public synchronized void applyBufferTarget() {
        targetBufferBytes = (int) Math.min(Integer.MAX_VALUE, (long) bufferDurationMs * BYTES_PER_MS);
        allocator.setLimit(targetBufferBytes);
    }

    /** Once the memory-pressure hold is over, goes back to the normal duration. */
    public synchronized void restoreBufferDuration() {
        if (bufferDurationMs < normalBufferDurationMs && !QueryBase.isRecentlyStarted()) {
            bufferDurationMs = normalBufferDurationMs;
            applyBufferTarget();
        }
    }

    @Override
    public void onPrepared() {
        applyBufferTarget();
    }

    @Override
    public void onStopped() {
        synchronized (allocator) {
            if (allocator.pooling) {
                allocator.setLimit(0);
            }
        }
        applyBufferTarget();
    }

    @Override
    public void onReleased() {
        onStopped();
    }
}
