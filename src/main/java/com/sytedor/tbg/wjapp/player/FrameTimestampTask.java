/*
 * Both branches share frameId with the output: a reset stores the new timeline's timestamp there,
 * and a render task proceeds only while its timestamp still equals it, so a reset cancels render
 * tasks already posted for the old timeline. Nothing happens once the output is released.
 */
package com.sytedor.tbg.wjapp.player;

import android.graphics.SurfaceTexture;

/**
 * Action 0 begins a new presentation timeline, draining buffered frames and clearing
 * the render state; any other action renders once the given timestamp is the expected one.
 */
public final class FrameTimestampTask implements Runnable {
    public final int action;
    public final ExoPlayerVideoOutput renderer;
    public final long timestamp;

    public FrameTimestampTask(ExoPlayerVideoOutput exoVideoOutput, long timestamp, int action) {
        this.action = action;
        this.renderer = exoVideoOutput;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                ExoPlayerVideoOutput exoVideoOutput2 = renderer;
                long newTimestamp = timestamp;
                if (exoVideoOutput2.released) {
                    return;
                }
                // Negative timestamps are clamped to 0, which makes every later render task for
                // this timeline a no-op, since those need a positive match.
                exoVideoOutput2.frameId = newTimestamp < 0 ? 0L : newTimestamp;
                exoVideoOutput2.lastFrameId = 0L;
                exoVideoOutput2.completedFrameId = 0L;
                exoVideoOutput2.presentedFrameId = 0L;
                SurfaceTexture surfaceTexture = exoVideoOutput2.surfaceTexture;
                if (surfaceTexture != null && exoVideoOutput2.pendingFrames > 0 && exoVideoOutput2.makeCurrent(exoVideoOutput2.pbufferSurface)) {
                    try {
                        // Buffered frames are drained only when a texture exists, frames are
                        // pending and the pbuffer surface can be made current; a RuntimeException
                        // from draining is swallowed so the reset below still runs.
                        exoVideoOutput2.drainFrames(surfaceTexture, 24);
                    } catch (RuntimeException unused) {
                    }
                }
                exoVideoOutput2.pendingFrames = 0;
                exoVideoOutput2.pendingTimestamp = 0L;
                exoVideoOutput2.frameUpdated = false;
                exoVideoOutput2.clearTarget();
                return;
            default:
                ExoPlayerVideoOutput exoVideoOutput3 = renderer;
                long expectedTimestamp = timestamp;
                // After action 0 with 5000, a task carrying 4000 does nothing and one carrying
                // 5000 renders.
                if (!exoVideoOutput3.released && expectedTimestamp > 0 && expectedTimestamp == exoVideoOutput3.frameId) {
                    exoVideoOutput3.lastFrameId = expectedTimestamp;
                    exoVideoOutput3.renderFrame(true);
                    return;
                }
                return;
        }
    }
}
