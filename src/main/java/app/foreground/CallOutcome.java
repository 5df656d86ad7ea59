/*
 * Two possible ends of a call: it returned normally or it threw.
 */
package app.foreground;

public enum CallOutcome {
    CALL_RETURNED,
    CALL_THREW
}
