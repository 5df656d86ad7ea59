package app.foreground;

/**
 * How one guarded call ended: EmptyResult when it returned, ThrownResult (with the throwable) when
 * it threw. RoundingUtils.outcome maps it onto CallOutcome.
 */
public abstract class CallResult {
}
