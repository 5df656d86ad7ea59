package com.sytedor.tbg.wjapp.player;

/**
 * Backend identifiers exposed through diagnostics.
 */
public enum PlayerBackendType {
    /**
     * Labels appear in diagnostics and release reasons, for example
     * "switchBackendReplacementFailed:exoplayer".
     */
    EXOPLAYER("exoplayer"),
    MPV("mpv"),
    ;

    /**
     * Diagnostics label of the backend.
     */
    public final String label;

    PlayerBackendType(String label) {
        this.label = label;
    }
}
