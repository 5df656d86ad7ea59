/*
 * Runnable that, when run, hands Boolean.FALSE to the stored callback exactly once and returns.
 */
package app.foreground;

import app.sequence.ActionLambda;

public final class BooleanCallbackRunnable implements Runnable {
    public final int kind;
    public final ActionLambda callback;

    public BooleanCallbackRunnable(ActionLambda callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // All three branches make the same call, so kind never changes what the callback receives.
        switch (this.kind) {
            case 0:
                {
                    this.callback.invoke(Boolean.FALSE);
                    return;
                }
            case 1:
                {
                    this.callback.invoke(Boolean.FALSE);
                    return;
                }
            default:
                {
                    this.callback.invoke(Boolean.FALSE);
                    return;
                }
        }
    }
}
