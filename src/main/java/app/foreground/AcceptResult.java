/*
 * Outcome of an accept: accepted, or rejected as stale or as abandoned.
 */
package app.foreground;

public enum AcceptResult {
    ACCEPTED,
    REJECTED_STALE,
    REJECTED_ABANDONED
}
