package app.foreground;

/**
 * What ForegroundStopCoordinator.stopForTimeout did: the result of each physical call and the
 * report of the claim (null when there was no live driver to stop).
 */
public final class StopTransaction {
    public final CallResult stopSelfCall;
    public final CallResult stopForegroundCall;
    public final ImmediateStopReport report;
    public final StopStatus status;

    public StopTransaction(CallResult stopSelfCall, CallResult stopForegroundCall, ImmediateStopReport report) {
        this.stopSelfCall = stopSelfCall;
        this.stopForegroundCall = stopForegroundCall;
        this.report = report;
        this.status = stopSelfCall instanceof ThrownResult ? new StopFailure(((ThrownResult) stopSelfCall).throwable)
                : stopForegroundCall instanceof ThrownResult
                        ? new StopFailure(((ThrownResult) stopForegroundCall).throwable) : StopStatus.SUCCEEDED;
    }
}
