/*
 * Runnable that carries one boolean to a target chosen by kind. Kinds 0 and 1 pass it to an
 * ActionLambda. Any other kind treats the target as an audio event dispatcher and applies the
 * value as the player's skip-silence setting.
 */
package app.foreground;

import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import app.sequence.ActionLambda;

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
        // The target's real type must match kind; a mismatch fails with ClassCastException at the
        // cast.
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
                    ExoPlayerImpl.ComponentListener playerHolder = (ExoPlayerImpl.ComponentListener) ((AudioRendererEventListener.EventDispatcher) this.target).listener;
                    boolean skipSilence = this.value;
                    String tag = Util.DEVICE_DEBUG_INFO;
                    ExoPlayerImpl session = playerHolder.player;
                    // Only a real change updates the field and notifies listeners, so posting the
                    // same value twice raises no second event.
                    if (session.skipSilenceEnabled != skipSilence) {
                        session.skipSilenceEnabled = skipSilence;
                        session.listeners.sendEvent(23, listener -> listener.onSkipSilenceEnabledChanged(skipSilence));
                    }
                    return;
                }
        }
    }
}
