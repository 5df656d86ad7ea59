/*
 * Runnable that asks EngineManager to schedule a destroy, with the behaviour picked by an int
 * given at construction. Mode 0 passes the stored context and reason through unchanged; any other
 * value passes the application context instead and prefixes the reason, so "x" becomes
 * "opening:x".
 */
package app.foreground;

import android.content.Context;

public final class ForegroundTaskRunnable2 implements Runnable {
    public final Context context;
    public final String reason;
    public final int switchingField;

    public ForegroundTaskRunnable2(Context context, String str, int i) {
        this.switchingField = i;
        this.context = context;
        this.reason = str;
    }

    @Override public final void run() {
        Context appContext;
        // Only 0 selects the first branch; every other value, negative ones included, takes the
        // default branch.
        switch (switchingField) {
            case 0:
                EngineManager.scheduleDestroy(this.context, this.reason);
                return;
            default:
                appContext = this.context.getApplicationContext();
                EngineManager.scheduleDestroy(appContext, "opening:" + this.reason);
                return;
        }
    }
}
