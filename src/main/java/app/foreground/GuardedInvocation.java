/*
 * Wraps a foreground-service call so that the shared stop ledger records when it begins and ends,
 * each time under ForegroundStopCoordinator.lock. Before the delegate runs, an owned session is
 * marked START_OBLIGATION_PENDING with a new deadline, and a stop attempt for the same identity is
 * cleared. After the delegate runs, the ledger records whether it returned or threw. Results reach
 * the caller through the Ref holders: the begin and end success flags, the outcome and an error
 * tag. Each locked section ends with notifyAll, so threads waiting on the lock check the ledger
 * again.
 */
package app.foreground;

import android.os.SystemClock;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class GuardedInvocation implements Function0 {
    public final Ref.BooleanRef beginSucceeded;
    /**
     * Holds a tag such as begin_IllegalStateException. A later failure while recording the result
     * overwrites it with a returned_ or threw_ tag.
     */
    public final Ref.ObjectRef beginError;
    public final Function0 delegate;
    public final Ref.ObjectRef outcome;
    public final Ref.BooleanRef endSucceeded;
    public final PhysicalIdentity identity;

    public GuardedInvocation(Ref.BooleanRef beginSucceeded, Ref.ObjectRef beginError, Function0 dispatchTask, Ref.ObjectRef outcome, Ref.BooleanRef endSucceeded, PhysicalIdentity physicalIdentity) {
        this.beginSucceeded = beginSucceeded;
        this.beginError = beginError;
        this.delegate = dispatchTask;
        this.outcome = outcome;
        this.endSucceeded = endSucceeded;
        this.identity = physicalIdentity;
    }

    @Override
    public final Object invoke() {
        Ref.BooleanRef beginSucceeded = this.beginSucceeded;
        Ref.ObjectRef beginError = this.beginError;
        Function0 dispatchTask = this.delegate;
        Ref.ObjectRef outcome = this.outcome;
        Ref.BooleanRef endSucceeded = this.endSucceeded;
        PhysicalIdentity physicalIdentity = this.identity;
        try {
            Object obj = ForegroundStopCoordinator.lock;
            boolean z;
            synchronized (obj) {
                ServiceSession serviceSession = ForegroundStopCoordinator.ledger;
                long uptimeMillis = SystemClock.uptimeMillis();
                ServiceSession.requireNonNegative(uptimeMillis);
                z = false;
                // The session is changed only if it belongs to this identity. Otherwise z stays
                // false and beginSucceeded reports false.
                if (serviceSession.isOwnedBy(physicalIdentity)) {
                    serviceSession.currentAttempt = null;
                    serviceSession.foregroundPhase = ForegroundPhase.START_OBLIGATION_PENDING;
                    if (serviceSession.state == InstanceState.DESTROY_REQUESTED) {
                        // A session whose destruction was already requested gets a deadline 60000
                        // ms (one minute) after now. Sessions in any other state use
                        // computeDeadline.
                        serviceSession.nextDeadline = Long.valueOf(ServiceSession.saturatingAdd(uptimeMillis, 60000L));
                    } else {
                        serviceSession.nextDeadline = serviceSession.computeDeadline(uptimeMillis);
                    }
                    z = true;
                }
                if (z) {
                    PhysicalStopAttempt physicalStopAttempt = ForegroundStopCoordinator.inFlightAttempt;
                    // The in-flight stop attempt is cleared only when it carries this same
                    // identity, so a stop attempt for another instance is left in place.
                    if (Intrinsics.areEqual(physicalStopAttempt != null ? physicalStopAttempt.identity : null, physicalIdentity)) {
                        ForegroundStopCoordinator.inFlightAttempt = null;
                    }
                }
                obj.notifyAll();
            }
            beginSucceeded.element = z;
        } catch (Throwable th) {
            beginError.element = "begin_" + th.getClass().getSimpleName();
        }
        try {
            // The delegate runs even if the begin step threw or found the session not owned, and
            // its outcome is still recorded.
            dispatchTask.invoke();
            Unit unit = Unit.INSTANCE;
            CallOutcome callOutcome = CallOutcome.CALL_RETURNED;
            outcome.element = callOutcome;
            try {
                ForegroundStopCoordinator foregroundStopCoordinator2 = ForegroundStopCoordinator.INSTANCE;
                Object obj2 = ForegroundStopCoordinator.lock;
                boolean recorded;
                synchronized (obj2) {
                    // The value returned by onForegroundCallResult becomes endSucceeded.
                    recorded = ForegroundStopCoordinator.ledger.onForegroundCallResult(physicalIdentity, callOutcome, SystemClock.uptimeMillis());
                    obj2.notifyAll();
                }
                endSucceeded.element = recorded;
            } catch (Throwable th2) {
                // A failure here replaces any begin_ tag already stored.
                beginError.element = "returned_" + th2.getClass().getSimpleName();
            }
            return unit;
        } catch (Throwable th3) {
            CallOutcome callOutcome2 = CallOutcome.CALL_THREW;
            outcome.element = callOutcome2;
            try {
                ForegroundStopCoordinator foregroundStopCoordinator3 = ForegroundStopCoordinator.INSTANCE;
                Object obj3 = ForegroundStopCoordinator.lock;
                boolean recorded;
                synchronized (obj3) {
                    recorded = ForegroundStopCoordinator.ledger.onForegroundCallResult(physicalIdentity, callOutcome2, SystemClock.uptimeMillis());
                    obj3.notifyAll();
                }
                endSucceeded.element = recorded;
            } catch (Throwable th4) {
                beginError.element = "threw_" + th4.getClass().getSimpleName();
            }
            // The delegate's exception is rethrown only after the ledger has recorded CALL_THREW,
            // so the caller still receives it.
            throw th3;
        }
    }
}
