/*
 * Back-pressure for HLS segment reads: before a read, the caller compares the bytes held by the
 * load control's allocator with a high watermark derived from its target buffer size. When that is
 * reached, the thread sleeps in 50 ms steps until allocation falls to a lower watermark,
 * recomputing both limits on every pass. The DEFAULT instance has no holder and never waits.
 */
package app.fetch;

import android.os.SystemClock;

public final class SegmentBufferMonitor {
    public static final SegmentBufferMonitor DEFAULT = new SegmentBufferMonitor(null, DiagnosticsLogger.shared);
    public final androidx.lifecycle.m_2 holder;
    public final DiagnosticsLogger logger;

    public SegmentBufferMonitor(androidx.lifecycle.m_2 holder, DiagnosticsLogger logger) {
        this.holder = holder;
        this.logger = logger;
    }

    public void waitForBufferSpace(String route, int sourceId, long bytesDelivered) throws BufferWaitCanceledException {
        androidx.lifecycle.m_2 holder = this.holder;
        if (holder == null) {
            return;
        }
        AdaptiveLoadControl control = (AdaptiveLoadControl) holder.b;
        control.restoreBufferDuration();
        int targetBytes = control.targetBufferBytes;
        // High watermark is 1 MiB below the target but at least 64 KiB; a target of 16,777,216
        // gives 15,728,640.
        int highWatermark = targetBytes <= 0 ? 0 : Math.max(65536, targetBytes - 1048576);
        int allocated = ((AdaptiveLoadControl) holder.b).allocator.allocatedBytes();
        if (targetBytes <= 0 || allocated < highWatermark) {
            return;
        }
        long startMs = SystemClock.elapsedRealtime();
        // The first periodic log comes 5 s after the wait starts, then one every 5 s.
        long lastLogMs = startMs + 5000L;
        int lowBase = targetBytes <= 0 ? 0 : Math.max(65536, targetBytes - 1048576);
        // The low watermark sits a further target/8 below, clamped to 64 KiB..4 MiB: for a 16 MiB
        // target that is 2,097,152 lower, giving 13,631,488; for a 1 MiB target it reaches 0, so
        // the wait lasts until the allocator is empty.
        int lowWatermark = lowBase <= 0 ? 0 : Math.max(0, lowBase - Math.min(4194304, Math.max(65536, targetBytes / 8)));
        logBufferState(route, sourceId, bytesDelivered, allocated, targetBytes, highWatermark, lowWatermark, 0L);
        // Block until the allocator drains below the low watermark.
        while (true) {
            control = (AdaptiveLoadControl) holder.b;
            control.restoreBufferDuration();
            targetBytes = control.targetBufferBytes;
            highWatermark = targetBytes <= 0 ? 0 : Math.max(65536, targetBytes - 1048576);
            lowBase = targetBytes <= 0 ? 0 : Math.max(65536, targetBytes - 1048576);
            lowWatermark = lowBase <= 0 ? 0 : Math.max(0, lowBase - Math.min(4194304, Math.max(65536, targetBytes / 8)));
            allocated = ((AdaptiveLoadControl) holder.b).allocator.allocatedBytes();
            long nowMs = SystemClock.elapsedRealtime();
            long waitedMs = Math.max(0L, nowMs - startMs);
            // A target that drops to 0 or below also ends the wait.
            if (targetBytes <= 0 || allocated <= lowWatermark) {
                logBufferState(route, sourceId, bytesDelivered, allocated, targetBytes, highWatermark, lowWatermark, waitedMs);
                return;
            }
            if (nowMs >= lastLogMs) {
                logBufferState(route, sourceId, bytesDelivered, allocated, targetBytes, highWatermark, lowWatermark, waitedMs);
                lastLogMs = nowMs + 5000L;
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException err) {
                logBufferState(route, sourceId, bytesDelivered, allocated, targetBytes, highWatermark, lowWatermark, waitedMs);
                BufferWaitCanceledException interrupted = new BufferWaitCanceledException("HLS segment buffer wait canceled");
                interrupted.initCause(err);
                throw interrupted;
            }
        }
    }

    /**
     * Writes only under the same level and prefix gate the logger applies itself.
     */
    public void logBufferState(String route, int sourceId, long bytesDelivered, int allocatedBytes, int targetBytes, int highWatermark, int lowWatermark, long waitMs) {
        DiagnosticsLogger logger = this.logger;
        if (logger.isEnabled() && !logger.prefix.isEmpty()) {
            logger.logRedacted("route=" + route + " source=" + sourceId + " deliveredBytes=" + bytesDelivered + " allocatedBytes=" + allocatedBytes + " targetBytes=" + targetBytes + " highWatermarkBytes=" + highWatermark + " lowWatermarkBytes=" + lowWatermark + " waitedMs=" + waitMs);
        }
    }
}
