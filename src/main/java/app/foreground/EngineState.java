/*
 * Fixed set of three engine states; declaration order sets each constant's ordinal().
 */
package app.foreground;

public enum EngineState {
    ACTIVE_DIRTY,
    IDLE_CLEAN,
    BLOCKED
}
