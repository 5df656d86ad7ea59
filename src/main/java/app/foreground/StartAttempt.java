package app.foreground;

/**
 * The record of one startForeground attempt of the download service (DispatchTask kind 3): the
 * class name of the first failure, and how the retry with the placeholder notification ended.
 */
public final class StartAttempt {
    public String primaryError;
    public CallOutcome fallbackOutcome;
    public String fallbackError;
}
