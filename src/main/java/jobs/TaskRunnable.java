package jobs;

import com.sytedor.tbg.wjapp.player.ExoPlayerVideoOutput;
import com.sytedor.tbg.wjapp.player.VideoScaleMode;

/**
 * Render-thread tasks of the exo video output (kind 1: apply a fit mode and redraw), posted by
 * ExoPlayerBackend.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final ExoPlayerVideoOutput output;
    public final Object value;

    public TaskRunnable(int kind, ExoPlayerVideoOutput output, Object value) {
        this.kind = kind;
        this.output = output;
        this.value = value;
    }

    @Override
    public void run() {
        ExoPlayerVideoOutput output = this.output;
        if (output.released) {
            return;
        }
        output.scaleMode = (VideoScaleMode) value;
        output.renderFrame(true);
    }
}
