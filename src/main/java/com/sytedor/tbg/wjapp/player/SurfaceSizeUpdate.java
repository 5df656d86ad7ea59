/*
 * Runnable that applies a new video size and pixel aspect to an ExoPlayerVideoOutput and then
 * forces a redraw; it does nothing once the output is released.
 */
package com.sytedor.tbg.wjapp.player;

import android.graphics.SurfaceTexture;

public final class SurfaceSizeUpdate implements Runnable {
    public final ExoPlayerVideoOutput renderer;
    public final int width;
    public final int height;
    public final float scale;

    public SurfaceSizeUpdate(ExoPlayerVideoOutput renderer, int width, int height, float scale) {
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    @Override
    public final void run() {
        ExoPlayerVideoOutput exoVideoOutput = renderer;
        int width = this.width;
        int height = this.height;
        float scale = this.scale;
        if (exoVideoOutput.released) {
            return;
        }
        // Negative sizes are clamped to 0, which then skips the buffer resize below.
        exoVideoOutput.videoWidth = width < 0 ? 0 : width;
        exoVideoOutput.videoHeight = height < 0 ? 0 : height;
        // Fall back to an aspect of 1 when the given value is not finite and positive.
        Float valueOf = scale;
        // The abs check fails for NaN and both infinities, so NaN, 0 or -2 all give 1.0 while 1.5
        // is kept.
        if (!(Math.abs(scale) <= Float.MAX_VALUE) || !(scale > 0.0f)) {
            valueOf = null;
        }
        exoVideoOutput.pixelAspect = valueOf != null ? valueOf.floatValue() : 1.0f;
        int videoWidth = exoVideoOutput.videoWidth;
        // The texture's default buffer size changes only when both dimensions are positive and a
        // texture exists; the redraw below runs either way.
        if (videoWidth > 0 && exoVideoOutput.videoHeight > 0) {
            SurfaceTexture surfaceTexture = exoVideoOutput.surfaceTexture;
            if (surfaceTexture != null) {
                surfaceTexture.setDefaultBufferSize(videoWidth, exoVideoOutput.videoHeight);
            }
        }
        exoVideoOutput.renderFrame(true);
    }
}
