/*
 * Thread factory whose kind picks a fixed thread name. Every kind except 2 gives a daemon thread,
 * which does not keep the JVM alive; kind 2 gives a non-daemon thread named for ExoPlayer's audio
 * track release.
 */
package app.foreground;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {

    public final int kind;

    public NamedThreadFactory(int i3) {
        this.kind = i3;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        Thread thread;
        switch (this.kind) {
            case 0:
                thread = new Thread(runnable, "xht-download-fg-journal");
                thread.setDaemon(true);
                return thread;
            case 1:
                thread = new Thread(runnable, "xht-download-fg-visibility");
                thread.setDaemon(true);
                return thread;
            case 2:
                return new Thread(runnable, "ExoPlayer:AudioTrackReleaseThread");
            case 3:
                thread = new Thread(runnable, "xht-node-watch");
                thread.setDaemon(true);
                return thread;
            // Any kind outside 0 to 3, including negatives, gets the node-rescue name.
            default:
                thread = new Thread(runnable, "xht-node-rescue");
                thread.setDaemon(true);
                return thread;
        }
    }
}
