package app.foreground;

/**
 * The DLNA discovery sockets' diagnostics hook (CounterSingleton is the only implementation).
 */
public interface CounterCallback {
}
