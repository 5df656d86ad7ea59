/*
 * Asks EngineManager to destroy the target's engine context, prefixing its reason with "pip:" for
 * kind 0 and "opening:" for any other kind; for example, reason "x" with kind 1 gives "opening:x".
 */
package app.foreground;

import android.os.Handler;

public final class OpeningNotifyTask implements Runnable {
    public final int kind;
    public final PendingDestroy target;

    public OpeningNotifyTask(PendingDestroy pendingDestroy, int kind) {
        this.kind = kind;
        this.target = pendingDestroy;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Handler handler = EngineManager.mainHandler;
                EngineManager.scheduleDestroy(this.target.appContext, "pip:" + this.target.reason);
                break;
            default:
                Handler handler2 = EngineManager.mainHandler;
                EngineManager.scheduleDestroy(this.target.appContext, "opening:" + this.target.reason);
                break;
        }
    }
}
