/*
 * On each frame it runs for, it builds a VideoOutputCleanupTask for the owning output and queues
 * it through the main router's holder inside a DispatchTask. If the router is not initialized or
 * has already been released, the task is dropped. A Choreographer frame callback fires once per
 * posting, so it must be posted again to run again.
 */
package com.sytedor.tbg.wjapp.player;

import app.foreground.DispatchTask;

import android.view.Choreographer;

public final class PlayerFrameCallback implements Choreographer.FrameCallback {
    public final ExoPlayerVideoOutput owner;

    public PlayerFrameCallback(ExoPlayerVideoOutput exoPlayerVideoOutput) {
        this.owner = exoPlayerVideoOutput;
    }

    @Override // android.view.Choreographer.FrameCallback
    public final void doFrame(long j) {
        ExoPlayerVideoOutput output = this.owner;
        SafeThreadQuitter router = output.mainRouter;
        VideoOutputCleanupTask task = new VideoOutputCleanupTask(output, 2);
        if (router.initialized && !router.released) {
            router.holder.C(new DispatchTask(4, router, task));
        }
    }
}
