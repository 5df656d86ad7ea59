/*
 * When invoked, parks its PlayerCore by calling park(false) and returns Unit; kind 0 and every
 * other kind value take that same path.
 */
package com.sytedor.tbg.wjapp.player;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class NativePlayerCallback implements Function0 {
    public final int kind;
    public final PlayerCore player;

    public NativePlayerCallback(PlayerCore player, int kind) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                this.player.park(false);
                break;
            default:
                this.player.park(false);
                break;
        }
        return Unit.INSTANCE;
    }
}
