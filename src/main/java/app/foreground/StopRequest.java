/*
 * Carries one prepared stop from its bookkeeping to the code that makes the calls: the order, the
 * two calls as Function0 hooks not yet invoked, the attempt, and the claim's flags and failure
 * text. Nothing here runs the hooks or checks that the flags agree.
 */
package app.foreground;

import kotlin.jvm.functions.Function0;

/** An immediate stop after its bookkeeping (ForegroundStopCoordinator.prepareStop), before its calls. */
public final class StopRequest {
    public final StopOrder order;
    public final Function0 stopSelf;
    public final Function0 stopForeground;
    public final PhysicalStopAttempt attempt;
    public final boolean requestAccepted;
    public final boolean physicalCallsAuthorized;
    public final String claimFailure;

    public StopRequest(StopOrder order, Function0 stopSelf, Function0 stopForeground, PhysicalStopAttempt attempt,
            boolean requestAccepted, boolean physicalCallsAuthorized, String claimFailure) {
        this.order = order;
        this.stopSelf = stopSelf;
        this.stopForeground = stopForeground;
        this.attempt = attempt;
        this.requestAccepted = requestAccepted;
        this.physicalCallsAuthorized = physicalCallsAuthorized;
        this.claimFailure = claimFailure;
    }
}
