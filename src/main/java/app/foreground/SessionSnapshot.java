/*
 * Bundles nineteen values into one immutable object: the constructor copies each argument into the
 * final field of the same name, and toString prints them all in declaration order. Nothing here
 * computes or cross-checks a value, so the snapshot is only as consistent as the caller that
 * gathered it.
 */
package app.foreground;

/**
 * Everything the physical-stop ledger (ServiceSession) knows at one instant, for diagnostics
 * (ServiceSession.toSnapshot). The background budget figures include the interval still running.
 */
public final class SessionSnapshot {
    public final long ownerProcessEpoch;
    public final PhysicalIdentity activeIdentity;
    public final InstanceState instanceState;
    public final ForegroundState3 foregroundState;
    public final ForegroundPhase startObligation;
    public final String destroyReason;
    /**
     * A boxed Long, as is nextCheckAtUptimeMs, so null can stand for no value; toString then
     * prints "null" instead of throwing.
     */
    public final Long destroyRequestedAtUptimeMs;
    public final StopOrder stopOrder;
    public final int stopSelfAttemptCount;
    public final int stopForegroundAttemptCount;
    /**
     * Holds a CallOutcome as RoundingUtils.outcome maps it: CALL_THREW when the guarded call ended
     * in a ThrownResult, CALL_RETURNED otherwise.
     */
    public final CallOutcome lastStopSelfResult;
    public final CallOutcome lastStopForegroundResult;
    public final PhysicalStopAttempt inFlightAttempt;
    public final Long nextCheckAtUptimeMs;
    public final boolean appConfirmedBackground;
    /**
     * Both budget figures are plain longs; nothing here keeps their sum fixed or either of them at
     * or above zero.
     */
    public final long backgroundConsumedDurationMs;
    public final long backgroundRemainingDurationMs;
    public final boolean destroyConfirmed;
    public final boolean canOpenNextGeneration;

    /**
     * Arguments are positional and follow the field order. The two attempt counts, the two
     * CallOutcomes, the two Longs and the three booleans each share a type, so swapping two of
     * them still compiles.
     */
    public SessionSnapshot(long ownerProcessEpoch, PhysicalIdentity activeIdentity, InstanceState instanceState,
            ForegroundState3 foregroundState, ForegroundPhase startObligation, String destroyReason,
            Long destroyRequestedAtUptimeMs, StopOrder stopOrder, int stopSelfAttemptCount,
            int stopForegroundAttemptCount, CallOutcome lastStopSelfResult, CallOutcome lastStopForegroundResult,
            PhysicalStopAttempt inFlightAttempt, Long nextCheckAtUptimeMs, boolean appConfirmedBackground,
            long backgroundConsumedDurationMs, long backgroundRemainingDurationMs, boolean destroyConfirmed,
            boolean canOpenNextGeneration) {
        this.ownerProcessEpoch = ownerProcessEpoch;
        this.activeIdentity = activeIdentity;
        this.instanceState = instanceState;
        this.foregroundState = foregroundState;
        this.startObligation = startObligation;
        this.destroyReason = destroyReason;
        this.destroyRequestedAtUptimeMs = destroyRequestedAtUptimeMs;
        this.stopOrder = stopOrder;
        this.stopSelfAttemptCount = stopSelfAttemptCount;
        this.stopForegroundAttemptCount = stopForegroundAttemptCount;
        this.lastStopSelfResult = lastStopSelfResult;
        this.lastStopForegroundResult = lastStopForegroundResult;
        this.inFlightAttempt = inFlightAttempt;
        this.nextCheckAtUptimeMs = nextCheckAtUptimeMs;
        this.appConfirmedBackground = appConfirmedBackground;
        this.backgroundConsumedDurationMs = backgroundConsumedDurationMs;
        this.backgroundRemainingDurationMs = backgroundRemainingDurationMs;
        this.destroyConfirmed = destroyConfirmed;
        this.canOpenNextGeneration = canOpenNextGeneration;
    }

    /**
     * The printed label is XhtDownloadForegroundPhysicalSnapshot, not the class name, so log
     * searches must use it. A new field has to be added here as well as to the constructor.
     */
    @Override
    public String toString() {
        return "XhtDownloadForegroundPhysicalSnapshot(ownerProcessEpoch=" + ownerProcessEpoch
                + ", activeIdentity=" + activeIdentity + ", instanceState=" + instanceState
                + ", foregroundState=" + foregroundState + ", startObligation=" + startObligation
                + ", destroyReason=" + destroyReason + ", destroyRequestedAtUptimeMs=" + destroyRequestedAtUptimeMs
                + ", stopOrder=" + stopOrder + ", stopSelfAttemptCount=" + stopSelfAttemptCount
                + ", stopForegroundAttemptCount=" + stopForegroundAttemptCount
                + ", lastStopSelfResult=" + lastStopSelfResult + ", lastStopForegroundResult=" + lastStopForegroundResult
                + ", inFlightAttempt=" + inFlightAttempt + ", nextCheckAtUptimeMs=" + nextCheckAtUptimeMs
                + ", appConfirmedBackground=" + appConfirmedBackground
                + ", backgroundConsumedDurationMs=" + backgroundConsumedDurationMs
                + ", backgroundRemainingDurationMs=" + backgroundRemainingDurationMs
                + ", destroyConfirmed=" + destroyConfirmed + ", canOpenNextGeneration=" + canOpenNextGeneration + ")";
    }
}
