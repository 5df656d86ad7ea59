/*
 * Enumerates six GL swap modes, each carrying its lowercase snake_case wireName string.
 */
package com.sytedor.tbg.wjapp.player;

public enum GlSwapMode {
    OFF("off"),
    BASELINE("baseline"),
    ACQUIRE_ONLY("acquire_only"),
    SWAP_ONLY("swap_only"),
    SYNC_BEFORE_SWAP("sync_before_swap"),
    PBUFFER_AFTER_SWAP("pbuffer_after_swap");

    public final String wireName;

    GlSwapMode(String wireName) {
        this.wireName = wireName;
    }
}
