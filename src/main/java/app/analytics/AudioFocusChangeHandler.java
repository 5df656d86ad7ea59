package app.analytics;

import androidx.media3.common.util.ListenerSet;

/**
 * The analytics events sent for the audio renderer, chosen by kind: 15 audio disabled (event 1013),
 * 20 audio input format changed (event 1009). They carry no event data, and no analytics listener
 * of the app handles them, so delivering one only records the event for the listener's
 * onEvents. The player's own events use it too (app.foreground.DispatchTask2): 3 dropped seeks
 * while scrubbing (event 1034), 10 player released (event 1028).
 */
public final class AudioFocusChangeHandler implements ListenerSet.Event {
    public final int kind;

    public AudioFocusChangeHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public void invoke(Object listener) {
    }
}
