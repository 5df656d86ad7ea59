package com.sytedor.tbg.wjapp.player;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The callback that NativeMpvPlayer runs on its event thread after each mpv event it handles (file
 * started, loaded or ended, seek, playback restart, render start). Kind 1 (MpvPlayerBackend):
 * refresh the backend's snapshot at once, which also notifies the player core.
 */
public final class ReleaseCallback implements Function0 {
    public final int kind;
    public final Object target;

    public ReleaseCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object invoke() {
        ((MpvPlayerBackend) this.target).refreshState();
        return Unit.INSTANCE;
    }
}
