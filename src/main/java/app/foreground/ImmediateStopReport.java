/*
 * Immutable record of one immediate stop execution. It holds the physical attempt, its outcome,
 * whether the request was accepted and recorded, whether physical calls were authorized, whether
 * the stop was deferred for start, and any bookkeeping failure message. Equality, hashing and the
 * text form cover all seven fields, and hashing and text also include a constant suppressed flag.
 */
package app.foreground;

public final class ImmediateStopReport {
    public final boolean deferredForStart;
    public final boolean physicalCallsAuthorized;
    public final boolean recorded;
    public final boolean requestAccepted;
    public final ForegroundActiveOrRetryStopOutcome outcome;
    public final PhysicalStopAttempt attempt;
    public final String bookkeepingFailure;

    public ImmediateStopReport(PhysicalStopAttempt physicalStopAttempt, ForegroundActiveOrRetryStopOutcome activeOrRetryStopOutcome, boolean requestAccepted, boolean recorded, boolean physicalCallsAuthorized, boolean deferredForStart, String bookkeepingFailure) {
        this.attempt = physicalStopAttempt;
        this.outcome = activeOrRetryStopOutcome;
        this.requestAccepted = requestAccepted;
        this.recorded = recorded;
        this.physicalCallsAuthorized = physicalCallsAuthorized;
        this.deferredForStart = deferredForStart;
        this.bookkeepingFailure = bookkeepingFailure;
    }

    @Override
    public final boolean equals(Object obj) {
        // Fields are compared in constructor order. attempt, outcome and bookkeepingFailure are
        // compared null-safely, and the four flags by value.
        if (this != obj) {
            if (obj instanceof ImmediateStopReport) {
                ImmediateStopReport immediateStopReport = (ImmediateStopReport) obj;
                if (java.util.Objects.equals(this.attempt, immediateStopReport.attempt)) {
                    if (java.util.Objects.equals(this.outcome, immediateStopReport.outcome)) {
                        if (this.requestAccepted == immediateStopReport.requestAccepted) {
                            if (this.recorded == immediateStopReport.recorded) {
                                if (this.physicalCallsAuthorized == immediateStopReport.physicalCallsAuthorized) {
                                    if (this.deferredForStart == immediateStopReport.deferredForStart && java.util.Objects.equals(this.bookkeepingFailure, immediateStopReport.bookkeepingFailure)) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int attemptHash;
        PhysicalStopAttempt physicalStopAttempt = this.attempt;
        // attempt may be null and then hashes to 0, but outcome is dereferenced below and must be
        // non-null.
        if (physicalStopAttempt == null) {
            attemptHash = 0;
        } else {
            attemptHash = physicalStopAttempt.hashCode();
        }
        // Each further field is folded in as h * 31 + fieldHash. The constant flag sits between
        // recorded and physicalCallsAuthorized, matching the order in toString, and a null
        // bookkeepingFailure adds 0.
        int mixed = (this.outcome.hashCode() + (attemptHash * 31)) * 31;
        // The constant false stands for the always-false "suppressed" flag.
        return (((((mixed + Boolean.hashCode(this.requestAccepted)) * 31 + Boolean.hashCode(this.recorded)) * 31 + Boolean.hashCode(false)) * 31 + Boolean.hashCode(this.physicalCallsAuthorized)) * 31 + Boolean.hashCode(this.deferredForStart)) * 31 + (this.bookkeepingFailure != null ? this.bookkeepingFailure.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // The text form prints suppressed=false at the same position it takes in hashCode, and a
        // null attempt or failure prints as null.
        StringBuilder sb = new StringBuilder("ImmediateStopExecutionReport(attempt=");
        sb.append(this.attempt);
        sb.append(", outcome=");
        sb.append(this.outcome);
        sb.append(", requestAccepted=");
        sb.append(this.requestAccepted);
        sb.append(", recorded=");
        sb.append(this.recorded);
        sb.append(", suppressed=");
        sb.append(false);
        sb.append(", physicalCallsAuthorized=");
        sb.append(this.physicalCallsAuthorized);
        sb.append(", deferredForStart=");
        sb.append(this.deferredForStart);
        sb.append(", bookkeepingFailure=");
        return sb.append(this.bookkeepingFailure).append(")").toString();
    }
}
