/*
 * Runnable that, when run, passes a stored ForegroundOpenResult to a stored callback, so the
 * delivery can be posted as a task.
 */
package app.foreground;

import app.sequence.ActionLambda;

public final class ConsumerRunnable implements Runnable {
    public final int kind;
    public final ActionLambda callback;
    public final ForegroundOpenResult argument;

    public ConsumerRunnable(ActionLambda callback, ForegroundOpenResult argument, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Both branches pass the same argument, so kind has no effect on what the callback
        // receives.
        switch (this.kind) {
            case 0:
                {
                    this.callback.invoke(this.argument);
                    return;
                }
            default:
                {
                    this.callback.invoke(this.argument);
                    return;
                }
        }
    }
}
