package com.sytedor.tbg.wjapp;

/**
 * Compile-time feature flags.
 */
public final class BuildConfig {

    /**
     * Enables local playback diagnostics.
     */
    public static final boolean LOCAL_PLAYBACK_DIAGNOSTICS = false;
}
