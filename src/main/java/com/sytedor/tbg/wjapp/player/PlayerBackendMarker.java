package com.sytedor.tbg.wjapp.player;

/**
 * The picture-in-picture window as FlutterHostTracker and the launcher reach it: asked to hand
 * playback back when the Flutter host's task comes forward.
 */
public interface PlayerBackendMarker {
    boolean requestResume(int taskId, String reason);
}
