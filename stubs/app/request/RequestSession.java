package app.request;

/**
 * A session whose registry is written to when flushed; dirty marks unwritten changes. Part of
 * unidentified library code that the build merged into app.foreground.DispatchTask4 (kind 6, which
 * nothing constructs): a key and a request's entry are recorded in a session's registry and the
 * session is flushed. Which library it came from is not known, so only what that code touches is
 * here.
 */
public abstract class RequestSession {
    public Registry registry;
    public boolean dirty;

    protected RequestSession() {}

    public abstract void flush();
}
