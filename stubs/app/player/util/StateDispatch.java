package app.player.util;

/**
 * Runnable of app.foreground.DispatchRunnable kind 9, which is media3's
 * BackgroundThreadStateHandler background update: the build merged several of the library's
 * lambdas into one class and picks its body by kind; kind 1 is the update that the state handler
 * posts to its foreground handler with the new state. The merged bodies are not known, so only what
 * that code touches is here; nothing in this project posts it.
 */
public final class StateDispatch implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object state;

    public StateDispatch(Object owner, Object state, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.state = state;
    }

    @Override
    public void run() {
    }
}
