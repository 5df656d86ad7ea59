package app.foreground;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.audio.AudioOutput;

/**
 * The build's merged class of media3 listener-method references, chosen by kind (the byte is only
 * the constructor's mark). Kind 8, the one built here (app.foreground.DispatchTask2 kind 14), is
 * AudioTrackAudioOutput's Listener::onReleased, sent to the output's listeners once its AudioTrack
 * is released. The other kinds are not known.
 */
public final class ListenerMethodEvent implements ListenerSet.Event {
    public final int kind;

    public ListenerMethodEvent(byte unused, int kind) {
        this.kind = kind;
    }

    @Override
    public void invoke(Object listener) {
        if (kind == 8) {
            ((AudioOutput.Listener) listener).onReleased();
        }
    }
}
