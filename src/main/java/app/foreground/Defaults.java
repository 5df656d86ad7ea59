package app.foreground;

public abstract class Defaults {
    // Assigned in the static block, not as a constant, so that reading it runs the initializer.
    public static final int logLevel;

    static {
        logLevel = 0;
        // Built only for its construction side effects; the instance is discarded.
        new NetworkChangeLogger();
    }
}
