/*
 * Runnable with two jobs picked by kind: kind 0 only clears EngineManager.activityStartPending,
 * while every other kind runs ForegroundStopCoordinator.runLoop on the calling thread and occupies
 * it from then on.
 */
package app.foreground;

public final class ResetTask implements Runnable {
    public final int kind;

    public ResetTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                EngineManager.activityStartPending = false;
                return;
            default: {
                ForegroundStopCoordinator coordinator = ForegroundStopCoordinator.INSTANCE;
                // runLoop never returns normally
                ForegroundStopCoordinator.runLoop();
                throw null;
            }
        }
    }
}
