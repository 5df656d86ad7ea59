/*
 * Receives every snapshot a PlayerCore publishes or hands to a new observer.
 */
package com.sytedor.tbg.wjapp.player;

public interface PipHost {
    void onPlayerSnapshot(NativePlayerState state);
}
