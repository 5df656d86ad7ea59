/*
 * Two ways to handle a stop: start a replacement or run the stop fallback.
 */
package app.foreground;

public enum StopFallbackMode {
    START_REPLACEMENT,
    RUN_STOP_FALLBACK
}
