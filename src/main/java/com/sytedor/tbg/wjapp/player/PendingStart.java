package com.sytedor.tbg.wjapp.player;

/**
 * The start an open asked for (URL and position), reported by ExoPlayerBackend.getPlaybackInfo
 * until the player is ready, ended or failed.
 */
public final class PendingStart {
    public final String url;
    public final long positionMs;

    public PendingStart(String url, long positionMs) {
        this.url = url;
        this.positionMs = positionMs;
    }
}
