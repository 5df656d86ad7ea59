package runnables;

import com.sytedor.tbg.wjapp.player.PlayerCore;

/**
 * The app's merged Runnable; kind picks the body. Kind 5 (PlayerCore.renderRunnable, queued by
 * scheduleRender for a backend that cannot replace its surface): the queued render pass. It frees
 * the one-post latch and publishes the state (not forced, so an unchanged state is not sent
 * again). Nothing after release.
 */
public final class CoreRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public CoreRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        PlayerCore core = (PlayerCore) target;
        core.prepareScheduled = false;
        if (!core.released) {
            core.publishSnapshot(false);
        }
    }
}
