package app.request;

/**
 * Owner of DispatchTask4 kind 6: holds the current state. Part of unidentified library code that
 * the build merged into app.foreground.DispatchTask4 (kind 6, which nothing constructs): a key and
 * a request's entry are recorded in a session's registry and the session is flushed. Which library
 * it came from is not known, so only what that code touches is here.
 */
public final class Wrapper {
    public Holder holder;

    private Wrapper() {}

    /** The holder of the current state (a State). */
    public static final class Holder {
        public Object state;

        private Holder() {}
    }
}
