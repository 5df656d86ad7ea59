/*
 * Four foreground states, separating a background candidate from confirmed background.
 */
package app.foreground;

public enum ForegroundState4 {
    UNKNOWN,
    FOREGROUND,
    BACKGROUND_CANDIDATE,
    CONFIRMED_BACKGROUND
}
