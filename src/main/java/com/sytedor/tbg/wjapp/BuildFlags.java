package com.sytedor.tbg.wjapp;

/**
 * Build-time switches read at run time.
 */
public final class BuildFlags {
    /**
     * When true, MainActivity.configureFlutterEngine sets up its own channels without registering
     * the generated plugins first. Off in this build.
     */
    public static boolean skipPluginRegistration = false;

    private BuildFlags() {
    }
}
