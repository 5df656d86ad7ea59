package app.foreground;

import androidx.media3.exoplayer.ExoPlayer;

import com.sytedor.tbg.wjapp.player.ExoPlayerBackend;

import kotlin.jvm.functions.Function0;

/**
 * Whether the exo backend still plays what a callback was captured for: the same player and
 * session, and no open, clear or release since (the media generation unchanged).
 */
public final class PlaybackActiveCheck implements Function0 {
    public final ExoPlayerBackend backend;
    public final long mediaGeneration;
    public final ExoPlayer player;
    public final long sessionId;

    public PlaybackActiveCheck(ExoPlayerBackend backend, long mediaGeneration, ExoPlayer player, long sessionId) {
        this.backend = backend;
        this.mediaGeneration = mediaGeneration;
        this.player = player;
        this.sessionId = sessionId;
    }

    @Override
    public Object invoke() {
        return backend.isCurrentSession(player, sessionId) && backend.mediaGeneration == mediaGeneration;
    }
}
