package app.fetch;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Turns player callbacks into events. Each handler appends one event to eventSink.queue and then
 * calls queue.X().
 */
public abstract class PlayerEventAdapter implements L.L_2 {
    public boolean readyReported = false;
    public final T.o_2 player;
    public final PlayerEventCallbacks eventSink;

    public PlayerEventAdapter(T.o_2 player, PlayerEventCallbacks eventSink) {
        this.player = player;
        this.eventSink = eventSink;
    }

    public abstract void onFirstReady();

    @Override
    public void G(boolean isPlaying) {
        X1.q queue = eventSink.queue;
        ((ArrayList) queue.c_4).add(new IsPlayingStateEvent(isPlaying));
        queue.X();
    }

    @Override
    public void b(L.H error) {
        // Error code 1002 is handled on the player itself. It returns without posting a
        // PlayerErrorEvent.
        if (error.a == 1002) {
            T.o_2 player = this.player;
            ((L.f_2) player).j(((T.E_2) player).p(), -9223372036854775807L);
            ((T.E_2) player).F();
            return;
        }
        String message = "Video player had error " + error;
        X1.q queue = eventSink.queue;
        PlayerErrorEvent event = new PlayerErrorEvent();
        event.message = message;
        ((ArrayList) queue.c_4).add(event);
        queue.X();
    }

    @Override
    public void e(L.a0_2 tracksInfo) {
        String audioTrackId;
        // groupIndex counts every group, not only matching ones. An ID like "2_0" therefore
        // indexes the full group list.
        Iterator it = tracksInfo.a.listIterator(0);
        int groupIndex = 0;
        // The first selected track of the first audio group wins.
        search:
        while (true) {
            if (!it.hasNext()) {
                audioTrackId = null;
                break;
            }
            L.Z_2 group = (L.Z_2) it.next();
            boolean[] selected = group.e;
            if (group.b.c == 1) {
                int length = selected.length;
                for (int trackIndex = 0; trackIndex < length; trackIndex++) {
                    if (selected[trackIndex]) {
                        // Rescans from 0 up to group.a. If no selected index lies below group.a,
                        // the group is skipped and the search moves on.
                        int count = group.a;
                        for (int index = 0; index < count; index++) {
                            if (selected[index]) {
                                audioTrackId = groupIndex + "_" + index;
                                break search;
                            }
                        }
                        break;
                    }
                }
            }
            groupIndex++;
        }
        // The event is posted even when nothing was found, carrying a null ID.
        X1.q queue = eventSink.queue;
        ((ArrayList) queue.c_4).add(new AudioTrackChangedEvent(audioTrackId));
        queue.X();
    }

    @Override
    public void x(int state) {
        PlayerState next;
        if (state == 1) {
            next = PlayerState.IDLE;
        } else if (state == 2) {
            next = PlayerState.BUFFERING;
        } else if (state == 3) {
            // onFirstReady runs only on the first READY for this adapter, before that READY event
            // is queued.
            if (!readyReported) {
                readyReported = true;
                onFirstReady();
            }
            next = PlayerState.READY;
        } else if (state != 4) {
            next = PlayerState.UNKNOWN;
        } else {
            next = PlayerState.ENDED;
        }
        X1.q queue = eventSink.queue;
        ((ArrayList) queue.c_4).add(new PlaybackStateChangeEvent(next));
        queue.X();
    }
}
