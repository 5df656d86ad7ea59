/*
 * Phases of a foreground start: none, start obligation pending, and foreground call returned or
 * thrown.
 */
package app.foreground;

public enum ForegroundPhase {
    NONE,
    START_OBLIGATION_PENDING,
    FOREGROUND_CALL_RETURNED,
    FOREGROUND_CALL_THROWN
}
