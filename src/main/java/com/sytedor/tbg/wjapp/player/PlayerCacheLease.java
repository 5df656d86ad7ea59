package com.sytedor.tbg.wjapp.player;

import androidx.media3.exoplayer.ExoPlayerImpl;

import streaming.CacheLease;

/**
 * Binds a source's cache lease to the player that plays the source.
 */
public final class PlayerCacheLease {
    public final ExoPlayerImpl player;
    public final CacheLease lease;

    public PlayerCacheLease(ExoPlayerImpl player, CacheLease lease) {
        this.player = player;
        this.lease = lease;
    }
}
