/*
 * Translates ExoPlayer listener callbacks into Flutter video player events: each handler builds an
 * event, appends it to the queuing sink's event queue and asks the sink to flush. Subclasses
 * supply onFirstReady, which runs once, on the first transition to the ready state. One error code
 * is handled by restarting the current item instead of being reported.
 */
package app.fetch;

import androidx.media3.common.BasePlayer;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ExoPlayerImpl;
import io.flutter.plugins.videoplayer.PlaybackStateChangeEvent;
import io.flutter.plugins.videoplayer.PlayerErrorEvent;
import io.flutter.plugins.videoplayer.QueuingEventSink;
import io.flutter.plugins.videoplayer.VideoPlayerEventCallbacks;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class PlayerEventAdapter implements Player.Listener {
    /**
     * Latches after the first ready state, so onFirstReady never runs twice for this adapter.
     */
    public boolean readyReported = false;
    public final ExoPlayer player;
    public final VideoPlayerEventCallbacks eventSink;

    public PlayerEventAdapter(ExoPlayer player, VideoPlayerEventCallbacks eventSink) {
        this.player = player;
        this.eventSink = eventSink;
    }

    public abstract void onFirstReady();

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        QueuingEventSink queue = eventSink.eventSink;
        ((ArrayList) queue.eventQueue).add(new IsPlayingStateEvent(isPlaying));
        queue.maybeFlush();
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Error code 1002 seeks the current media item index to the fixed position shown and
        // prepares again; no error event is sent for it.
        if (error.errorCode == 1002) {
            ExoPlayer player = this.player;
            ((BasePlayer) player).seekTo(((ExoPlayerImpl) player).getCurrentMediaItemIndex(), -9223372036854775807L);
            ((ExoPlayerImpl) player).prepare();
            return;
        }
        // Every other error reaches Flutter as a message built from the exception's string form.
        String message = "Video player had error " + error;
        QueuingEventSink queue = eventSink.eventSink;
        PlayerErrorEvent event = new PlayerErrorEvent();
        event.message = message;
        ((ArrayList) queue.eventQueue).add(event);
        queue.maybeFlush();
    }

    @Override
    public void onTracksChanged(Tracks tracksInfo) {
        // Scans groups in order for a type 1 group with a selected track and builds the id as
        // group index, underscore, track index; groupIndex counts every group, so track 0 of the
        // third group gives "2_0". With nothing selected the id stays null and the event is still
        // sent.
        String audioTrackId;
        Iterator it = tracksInfo.groups.listIterator(0);
        int groupIndex = 0;
        // The first selected track of the first audio group wins.
        search:
        while (true) {
            if (!it.hasNext()) {
                audioTrackId = null;
                break;
            }
            Tracks.Group group = (Tracks.Group) it.next();
            boolean[] selected = group.trackSelected;
            if (group.mediaTrackGroup.type == 1) {
                int length = selected.length;
                for (int trackIndex = 0; trackIndex < length; trackIndex++) {
                    if (selected[trackIndex]) {
                        int count = group.length;
                        // Rescans from index 0 for the first selected track, bounded by
                        // group.length; if none lies below that bound, this group's scan ends and
                        // the next group is tried.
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
        QueuingEventSink queue = eventSink.eventSink;
        ((ArrayList) queue.eventQueue).add(new AudioTrackChangedEvent(audioTrackId));
        queue.maybeFlush();
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        PlayerState next;
        // States 1 to 4 map to IDLE, BUFFERING, READY and ENDED, and any other value becomes
        // UNKNOWN; on READY, onFirstReady runs before the event is queued.
        if (state == 1) {
            next = PlayerState.IDLE;
        } else if (state == 2) {
            next = PlayerState.BUFFERING;
        } else if (state == 3) {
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
        QueuingEventSink queue = eventSink.eventSink;
        ((ArrayList) queue.eventQueue).add(new PlaybackStateChangeEvent(next));
        queue.maybeFlush();
    }
}
