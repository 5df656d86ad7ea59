package pip;

import android.view.Choreographer;

import com.sytedor.tbg.wjapp.player.ExoPlayerVideoOutput;
import com.sytedor.tbg.wjapp.player.NativePlayerState;
import com.sytedor.tbg.wjapp.player.PipPlayerActivity;

/**
 * Main-thread tasks, chosen by kind (only kinds 2 and 4 are built): 2 asks the Choreographer for
 * the video output's next frame callback, unless the output was released meanwhile; 4 hands a
 * player snapshot that arrived off the main thread to the picture-in-picture window again.
 */
public final class PipStateRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public PipStateRunnable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        if (kind == 4) {
            ((PipPlayerActivity) first).onPlayerSnapshot((NativePlayerState) second);
            return;
        }
        ExoPlayerVideoOutput output = (ExoPlayerVideoOutput) first;
        if (output.released) {
            output.frameScheduled = false;
            return;
        }
        ((Choreographer) second).postFrameCallback(output.frameCallback);
    }
}
