package app.foreground;

import app.sequence.ActionLambda;

/**
 * Kinds 0 and 1 pass value to an ActionLambda target. Any other kind applies it as the player's
 * skip-silence setting.
 */
public final class BooleanDispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean value;

    public BooleanDispatchRunnable(Object target, boolean value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    ((ActionLambda) this.target).invoke(Boolean.valueOf(this.value));
                    return;
                }
            case 1:
                {
                    ((ActionLambda) this.target).invoke(Boolean.valueOf(this.value));
                    return;
                }
            default:
                {
                    T.z_2 playerHolder = ((androidx.media3.exoplayer.audio.u_2) this.target).b;
                    boolean skipSilence = this.value;
                    String tag = O.G_2.a;
                    T.E_2 session = playerHolder.a;
                    // Stores and notifies only on a change, so repeating the same value sends no
                    // event.
                    if (session.c0 != skipSilence) {
                        session.c0 = skipSilence;
                        session.n.f(23, new T.y_2(skipSilence));
                    }
                    return;
                }
        }
    }
}
