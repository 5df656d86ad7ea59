/*
 * Two call orders for stopping: stop foreground then stopSelf, or the reverse.
 */
package app.foreground;

public enum StopOrder {
    STOP_FOREGROUND_THEN_STOP_SELF,
    STOP_SELF_THEN_STOP_FOREGROUND
}
