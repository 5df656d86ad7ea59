package app.pip;

/**
 * Target of the default branch of app.foreground.DispatchRunnable. Part of the library code that the
 * build merged into that class (the default kind, which nothing constructs). Which library it came
 * from is not known, so only what that code touches is here.
 */
public final class PipController {
    public Object runner;
    public Object workQueue;

    private PipController() {}
}
