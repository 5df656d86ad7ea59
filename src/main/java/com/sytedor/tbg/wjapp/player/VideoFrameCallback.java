package com.sytedor.tbg.wjapp.player;

import android.graphics.SurfaceTexture;

/**
 * Frame-available listener of the decoder SurfaceTexture, called on the render thread: counts the
 * pending image, tags it with the current frame generation (drainFrames compares that tag with
 * frameId) and schedules a draw.
 */
public final class VideoFrameCallback implements SurfaceTexture.OnFrameAvailableListener {
    public final ExoPlayerVideoOutput output;

    public VideoFrameCallback(ExoPlayerVideoOutput output) {
        this.output = output;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        ExoPlayerVideoOutput output = this.output;
        if (output.released) {
            return;
        }
        output.pendingFrames++;
        output.pendingTimestamp = output.frameId;
        output.scheduleFrame();
    }
}
