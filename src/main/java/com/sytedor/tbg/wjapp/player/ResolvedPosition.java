package com.sytedor.tbg.wjapp.player;

/**
 * The position PlayerCore.buildState reports: the backend's position, or a pending seek target
 * that the backend has not reached yet (pendingSeekMs is then that target, else null).
 */
public final class ResolvedPosition {
    public final long positionMs;
    public final Long pendingSeekMs;

    public ResolvedPosition(long positionMs, Long pendingSeekMs) {
        this.positionMs = positionMs;
        this.pendingSeekMs = pendingSeekMs;
    }
}
