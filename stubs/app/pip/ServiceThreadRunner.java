package app.pip;

/**
 * PipController.runner as the default branch of app.foreground.DispatchRunnable reads it. Part of
 * the library code that the build merged into that class (the default kind, which nothing
 * constructs). Which library it came from is not known, so only what that code touches is here.
 */
public final class ServiceThreadRunner {
    private ServiceThreadRunner() {}

    public void ensureStarted() {
    }
}
