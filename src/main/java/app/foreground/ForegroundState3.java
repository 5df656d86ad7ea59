/*
 * Three foreground states: unknown, in the foreground, or with demotion requested.
 */
package app.foreground;

public enum ForegroundState3 {
    UNKNOWN,
    FOREGROUND,
    DEMOTION_REQUESTED;

    ForegroundState3() {
    }
}
