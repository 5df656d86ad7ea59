/*
 * Coordinates stopping an Android foreground service instance through one shared ledger (a
 * ServiceSession), and every read or change of that ledger happens while holding the single
 * monitor `lock`. Stop requests (requestStop, beginStop/endStop, prepareStop, claimPhysicalStop)
 * change the ledger under lock and then call notifyAll. A daemon supervisor thread started by
 * ensureSupervisor drives runLoop, which blocks in takeNextAttempt until the ledger hands out an
 * attempt and then runs it through startGate in executeAttempt. inFlightAttempt marks the one
 * attempt being executed, and each path that finishes or abandons an attempt clears it under lock.
 * When no supervisor can run while a driver is live, triggerFallback stops the instance directly,
 * and ensureSupervisor may arm a recovery tick on a lazily created TickScheduler.
 */
package app.foreground;

import android.os.Handler;
import android.os.SystemClock;

import java.util.Locale;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import app.log.ErrorLog;
import app.identity.IdentityReader;
import kotlin.collections.EmptyList;
import app.sequencing.FlowOperator;
import app.sequence.SequenceSeedAction;
import app.util.RoundingUtils;
import kotlin.LazyKt;

/**
 * All members are static, so INSTANCE carries no state of its own. In the shown code,
 * lastFallbackIdentity and fallbackDeadlineMs are read and written only while holding lock, and
 * each field that is read without the lock is volatile.
 */
public final class ForegroundStopCoordinator {
    /**
     * A live driver is used only after its identity has been compared with the ledger or the
     * attempt: takeNextAttempt, currentLiveDriver and triggerFallback each ignore it when the
     * identities differ.
     */
    public static DriverRegistration liveDriver;
    /**
     * Together with fallbackDeadlineMs, this forms a per-identity debounce: triggerFallback skips
     * a second fallback for the same identity until the deadline has passed.
     */
    public static PhysicalIdentity lastFallbackIdentity;
    public static long fallbackDeadlineMs;
    /**
     * superviseThread keeps looping only while this still refers to its own thread, so replacing
     * or clearing the field retires the old loop. It checks ownership only between runLoop runs,
     * and a run ends only by a throw.
     */
    public static volatile Thread supervisorThread;
    public static volatile String lastFailureName;
    public static volatile long supervisorStartCount;
    public static volatile long restartRequests;
    public static volatile long fallbackCount;
    /**
     * At most one attempt may be in flight: takeNextAttempt throws when it finds one already set.
     * Every finishing path compares the attempt with equals before clearing this field, so it
     * never clears a newer attempt.
     */
    public static volatile PhysicalStopAttempt inFlightAttempt;
    /**
     * recordOutcome sets lastStopSelfState and lastStopState from the stopSelf and stopForeground
     * results, and only for reports whose physical calls were authorized.
     */
    public static volatile CallOutcome lastStopSelfState;
    public static volatile CallOutcome lastStopState;
    public static volatile CallOutcome lastStopForegroundState;
    /**
     * Records the identity for which ForegroundTimeoutTracker.stopIdentity succeeded, so an
     * early_cutoff attempt latches each identity once. A failed latch leaves this unchanged and
     * the next attempt tries again.
     */
    public static volatile PhysicalIdentity lastEarlyCutoffIdentity;
    public static final ForegroundStopCoordinator INSTANCE = new ForegroundStopCoordinator();
    /**
     * The single monitor for the ledger and the coordination fields. takeNextAttempt waits on it,
     * and each ledger change calls notifyAll so the supervisor polls again.
     */
    public static final Object lock = new Object();
    /**
     * runSequence returns Sentinel.ACCEPTED when the gate defers the work. Otherwise it returns a
     * SequenceSucceeded that carries the result. stopForTimeout also takes its lock directly.
     */
    public static final FlowOperator startGate = new FlowOperator(2);
    public static final Sentinel threadFactoryHolder = new Sentinel();
    /**
     * lastTick holds an uptime value. Before that time, a call without the restart flag does not
     * try to start a supervisor. A failed creation or start moves it to now + 1000 ms.
     */
    public static final TickCounter restartBackoff = new TickCounter(0);
    public static final long processEpoch;
    public static final long fallbackWindowMs;
    public static final ServiceSession ledger;
    public static final Lazy<TickScheduler> fallbackScheduler;

    static {
        // Mixes the process id into the high bits and the uptime into the low bits, then clears
        // the sign bit. For example, pid 2 and uptime 5 give (2 << 32) ^ 5 = 8589934597.
        long epoch = ((long) android.os.Process.myPid() << 32 ^ SystemClock.uptimeMillis()) & 0x7fffffffffffffffL;
        // The ledger needs a positive epoch, so a zero result (for example pid 0 with uptime 0) is
        // raised to 1.
        processEpoch = epoch < 1L ? 1L : epoch;
        fallbackWindowMs = 5000L;
        ledger = new ServiceSession(processEpoch);
        // The scheduler is created only when ensureSupervisor first arms a recovery tick. The
        // cancel paths check isInitialized first, so cancelling never creates it.
        fallbackScheduler = LazyKt.lazy(new ServiceFactory(7));
    }

    /**
     * Marks the request flag and recomputes the ledger deadline. It returns true only on the first
     * call after a matching endStop; repeated calls change nothing and return false.
     */
    public static boolean beginStop() {
        boolean changed;
        synchronized (lock) {
            ServiceSession session = ledger;
            long uptimeMillis = SystemClock.uptimeMillis();
            // uptime must be non-negative before it is stored in the session.
            ServiceSession.requireNonNegative(uptimeMillis);
            if (session.foregroundRequested) {
                changed = false;
            } else {
                session.foregroundRequested = true;
                // The pause clock starts only when the session is active, its foreground call has
                // returned, and no pause is already open, so a pause that is already running keeps
                // its original start time.
                if (session.isActive() && session.foregroundPhase == ForegroundPhase.FOREGROUND_CALL_RETURNED
                        && session.pausedSinceMs == null) {
                    session.pausedSinceMs = uptimeMillis;
                }
                session.nextDeadline = session.computeDeadline(uptimeMillis);
                changed = true;
            }
            // Called even when nothing changed, so a waiter in takeNextAttempt polls nextAction
            // again at once.
            lock.notifyAll();
        }
        return changed;
    }

    /**
     * The reverse of beginStop: it returns true only when the flag was set, closes any open pause
     * and recomputes the deadline from the current uptime.
     */
    public static boolean endStop() {
        boolean changed;
        synchronized (lock) {
            ServiceSession session = ledger;
            long uptimeMillis = SystemClock.uptimeMillis();
            ServiceSession.requireNonNegative(uptimeMillis);
            changed = false;
            if (session.foregroundRequested) {
                Long pausedAt = session.pausedSinceMs;
                if (pausedAt != null) {
                    long pausedAtMs = pausedAt;
                    long pausedTotal = session.totalPausedMs;
                    // Clamps a backwards interval to zero: with pausedAt 1000 and uptime 900,
                    // elapsed is max(900, 1000) - 1000 = 0.
                    long elapsed = (uptimeMillis < pausedAtMs ? pausedAtMs : uptimeMillis) - pausedAtMs;
                    // Saturating add of the paused interval.
                    session.totalPausedMs = pausedTotal <= Long.MAX_VALUE - elapsed
                            ? pausedTotal + elapsed : Long.MAX_VALUE;
                    session.pausedSinceMs = null;
                }
                session.foregroundRequested = false;
                session.totalPausedMs = 0L;
                // Recomputed after the flag and pause fields are cleared, so the deadline reflects
                // the unpaused state.
                session.nextDeadline = session.computeDeadline(uptimeMillis);
                changed = true;
            }
            lock.notifyAll();
        }
        return changed;
    }

    /**
     * Blocks under lock until the ledger offers a stop attempt, marks that attempt in flight, and
     * pairs it with the live driver's binding only when the identities match. Otherwise the
     * binding is null. Interrupts propagate to runLoop.
     */
    public static StopWork takeNextAttempt() throws InterruptedException {
        synchronized (lock) {
            while (true) {
                long uptimeMillis = SystemClock.uptimeMillis();
                PollResult action = ledger.nextAction(uptimeMillis);
                PhysicalStopAttempt attempt = action.stopAttempt;
                if (attempt != null) {
                    if (inFlightAttempt != null) {
                        // Precondition: the previous attempt must already have been recorded or
                        // finished, which clears inFlightAttempt.
                        throw new IllegalStateException("physical stop attempt already executing");
                    }
                    inFlightAttempt = attempt;
                    DriverRegistration driver = liveDriver;
                    ServiceHolder binding = null;
                    if (driver != null) {
                        // A driver registered for another identity must not run this attempt's
                        // calls, so the binding is dropped.
                        if (!driver.identity.equals(attempt.identity)) {
                            driver = null;
                        }
                        if (driver != null) {
                            binding = driver.driver;
                        }
                    }
                    return new StopWork(attempt, binding);
                }
                Long next = action.nextCheckUptimeMs;
                if (next == null) {
                    // With no scheduled check, the thread sleeps until a ledger change calls
                    // notifyAll.
                    lock.wait();
                    continue;
                }
                long waitMs = next - uptimeMillis;
                // Object.wait(0) would wait without a time limit, so a check that is due now or
                // overdue waits 1 ms instead. For example, next 1000 at uptime 1000 gives 0, which
                // becomes 1.
                if (waitMs < 1L) {
                    waitMs = 1L;
                }
                lock.wait(waitMs);
            }
        }
    }

    /**
     * Starts the supervisor if none is alive (allowing a recovery tick) and reports true only for
     * READY. Both unavailable results give false, even though they may trigger a fallback.
     */
    public static boolean isDriverReady() {
        return ensureSupervisor(false, false, true, null) == DriverAvailability.READY;
    }

    /**
     * Wraps both callbacks in foreground.ErrorRelay, together with checks and reporters bound to
     * identity, and lets stopService run them in the given order. Each call's result comes back as
     * a CallResult in the outcome.
     */
    public static ForegroundActiveOrRetryStopOutcome createStopCall(PhysicalIdentity identity, String reason,
            StopOrder order, Function0 stopSelf, Function0 stopForeground) {
        return new foreground.ErrorRelay(new IdentityCheckCallable(identity, 0), new IdentityCheckCallable(identity, 1),
                new IdentityReader(1, identity), new ActionDispatcher(0, reason, identity),
                new ResultReporter(reason, identity))
                .stopService(order, stopSelf, stopForeground);
    }

    /**
     * An immediate stop in three steps. First it claims the attempt under lock, then it runs the
     * calls on the caller's thread without the lock, and finally it records the result under lock
     * again. Failures in bookkeeping become bookkeepingFailure strings instead of exceptions.
     */
    public static ImmediateStopReport claimPhysicalStop(PhysicalIdentity identity, String reason,
            Function0 stopSelf, Function0 stopForeground) {
        StopOrder order = StopOrder.STOP_SELF_THEN_STOP_FOREGROUND;
        boolean recorded = false;
        boolean requestAccepted = false;
        String claimFailure;
        boolean physicalCallsAuthorized = false;
        PhysicalStopAttempt attempt = null;
        try {
            synchronized (lock) {
                try {
                    ServiceSession session = ledger;
                    DownloadForegroundGuardSnapshot snapshot = session.snapshot();
                    // Physical calls are allowed only while the ledger is alive for this identity
                    // and the start obligation is not still pending.
                    physicalCallsAuthorized = snapshot.isAliveFor(identity)
                            && snapshot.startObligationState != ForegroundPhase.START_OBLIGATION_PENDING;
                    if (snapshot.isAliveFor(identity)) {
                        // An attempt still marked in flight is finished in the ledger first, so
                        // that claiming a new one keeps the single in-flight rule.
                        PhysicalStopAttempt pending = inFlightAttempt;
                        if (pending != null) {
                            session.onAttemptFinished(pending, SystemClock.uptimeMillis());
                            inFlightAttempt = null;
                        }
                        requestAccepted = session.requestStop(SystemClock.uptimeMillis(), identity, order, reason);
                        if (requestAccepted && physicalCallsAuthorized) {
                            attempt = session.nextAction(SystemClock.uptimeMillis()).stopAttempt;
                            if (attempt != null) {
                                inFlightAttempt = attempt;
                            }
                        }
                    }
                    lock.notifyAll();
                } catch (Throwable e) {
                    // Dropping the attempt means a claim that failed partway is never recorded
                    // below. The exception still reaches the outer catch.
                    attempt = null;
                    throw e;
                }
            }
            claimFailure = null;
        } catch (Throwable e) {
            // Records only the exception type, for example "claim_IllegalStateException". The
            // method then goes on to build a report instead of throwing.
            claimFailure = "claim_".concat(e.getClass().getSimpleName());
        }
        ForegroundActiveOrRetryStopOutcome outcome;
        // When calls are not authorized, neither callback runs, and both results are the same
        // ThrownResult.
        if (!physicalCallsAuthorized) {
            ThrownResult failure = new ThrownResult(new IllegalStateException("physical stop is not executable"));
            outcome = new ForegroundActiveOrRetryStopOutcome(failure, failure);
        } else {
            // The calls run outside lock, so a slow stopSelf or stopForeground does not hold up
            // other users of the ledger.
            outcome = createStopCall(identity, reason, order, stopSelf, stopForeground);
        }
        // Only an attempt claimed in this call is recorded. An accepted request without
        // authorization produces no attempt here.
        if (attempt != null) {
            try {
                recorded = recordStopResult(attempt, outcome.stopSelfCall, outcome.stopForegroundCall);
            } catch (Throwable e) {
                if (claimFailure == null) {
                    claimFailure = "record_".concat(e.getClass().getSimpleName());
                }
                // If recording throws, the attempt is finished explicitly so inFlightAttempt does
                // not stay set, which would make the next takeNextAttempt throw.
                try {
                    synchronized (lock) {
                        ledger.onAttemptFinished(attempt, SystemClock.uptimeMillis());
                        if (Objects.equals(inFlightAttempt, attempt)) {
                            inFlightAttempt = null;
                        }
                        lock.notifyAll();
                    }
                } catch (Throwable destroyError) {
                    ErrorLog.log(destroyError);
                }
            }
        }
        return new ImmediateStopReport(attempt, outcome, requestAccepted, recorded, physicalCallsAuthorized, false,
                claimFailure);
    }

    /**
     * Runs on the supervisor thread. For an early_cutoff attempt it first tries the timeout latch,
     * then hands the attempt to startGate. It either reschedules a deferred attempt, releases a
     * stale one, or logs the executed outcome.
     */
    public static void executeAttempt(StopWork work) {
        PhysicalStopAttempt attempt = work.attempt;
        String threadName = Thread.currentThread().getName();
        // Diagnostic detail text is assembled but not emitted.
        String startDetails = new StringBuilder("attempt=").append(attempt.attemptId).append(" instance=")
                .append(attempt.identity.instanceToken).append(" reason=").append(attempt.reason)
                .append(" thread=").append(threadName).toString();
        if (Objects.equals(work.attempt.reason, "early_cutoff")
                && !Objects.equals(lastEarlyCutoffIdentity, work.attempt.identity)) {
            PhysicalIdentity cutoffIdentity = work.attempt.identity;
            String cutoffDetails = "instance=" + cutoffIdentity.instanceToken + " reason=early_cutoff";
            boolean latched;
            try {
                // A RuntimeException from the latch counts as not latched, so a later early_cutoff
                // attempt for the same identity tries again.
                latched = ForegroundTimeoutTracker.stopIdentity(work.attempt.identity);
            } catch (RuntimeException e) {
                String latchDetails = "stage=early_cutoff_latch type=".concat(e.getClass().getSimpleName());
                latched = false;
            }
            if (latched) {
                lastEarlyCutoffIdentity = work.attempt.identity;
            }
        }
        Object executed = startGate.runSequence(new SequenceSeedAction(7, work));
        // ACCEPTED means the gate deferred the attempt. Any other result is expected to be a
        // SequenceSucceeded; a different type fails the cast, and runLoop records that as both
        // calls thrown.
        if (executed.equals(Sentinel.ACCEPTED)) {
            PhysicalStopAttempt deferred = work.attempt;
            synchronized (lock) {
                ServiceSession session = ledger;
                long uptimeMillis = SystemClock.uptimeMillis();
                ServiceSession.requireNonNegative(uptimeMillis);
                // The ledger is changed only if it still tracks this very attempt for the same
                // owner and the session is active. In that case the next check moves 60 s ahead,
                // for example from uptime 10000 to 70000.
                if (Objects.equals(session.currentAttempt, deferred)
                        && Objects.equals(session.owner, deferred.identity) && session.isActive()) {
                    session.currentAttempt = null;
                    session.nextDeadline = ServiceSession.saturatingAdd(uptimeMillis, 60000L);
                }
                // The in-flight mark is cleared whether or not the ledger matched, so the next
                // poll cannot throw.
                if (Objects.equals(inFlightAttempt, deferred)) {
                    inFlightAttempt = null;
                }
                lock.notifyAll();
            }
            PhysicalStopAttempt deferredAttempt = work.attempt;
            String deferredDetails = new StringBuilder("attempt=").append(deferredAttempt.attemptId)
                    .append(" instance=").append(deferredAttempt.identity.instanceToken).toString();
        } else {
            StopExecutionReport report = (StopExecutionReport) ((SequenceSucceeded) executed).value;
            // For a stale report, only the in-flight mark is released. The ledger is left alone
            // and nothing is logged.
            if (report.stale) {
                PhysicalStopAttempt staleAttempt = work.attempt;
                synchronized (lock) {
                    if (Objects.equals(inFlightAttempt, staleAttempt)) {
                        inFlightAttempt = null;
                    }
                    lock.notifyAll();
                }
                return;
            }
            if (report.suppressed) {
                PhysicalStopAttempt suppressedAttempt = work.attempt;
                String suppressedDetails = new StringBuilder("attempt=").append(suppressedAttempt.attemptId)
                        .append(" instance=").append(suppressedAttempt.identity.instanceToken)
                        .append(" reason=").append(suppressedAttempt.reason).toString();
            }
            ForegroundActiveOrRetryStopOutcome outcome = report.outcome;
            // Reports that are not stale must carry an outcome, because logAttempt needs both call
            // results.
            if (outcome == null) {
                throw new IllegalStateException("Required value was null.");
            }
            logAttempt(work.attempt, outcome.stopSelfCall, outcome.stopForegroundCall, report.recorded);
            if (report.recorded) {
                Long nextCheck;
                synchronized (lock) {
                    // toSnapshot is read under lock so the next check time matches the
                    // just-recorded ledger state.
                    nextCheck = ledger.toSnapshot(SystemClock.uptimeMillis()).nextCheckAtUptimeMs;
                }
                PhysicalStopAttempt finishedAttempt = work.attempt;
                if (nextCheck != null) {
                    String finishedDetails = new StringBuilder("attempt=").append(finishedAttempt.attemptId)
                            .append(" instance=").append(finishedAttempt.identity.instanceToken)
                            .append(" reason=").append(finishedAttempt.reason)
                            .append(" nextCheckUptimeMs=").append(nextCheck).toString();
                }
            }
        }
    }

    /**
     * Returns liveDriver only when the ledger's instance is CREATED or DESTROY_REQUESTED and its
     * identity matches the ledger's identity, and null otherwise. It takes no lock itself, and
     * each caller in this class holds lock when calling it.
     */
    public static DriverRegistration currentLiveDriver() {
        DownloadForegroundGuardSnapshot current = ledger.snapshot();
        InstanceState state = current.instanceState;
        boolean activeRunState = state == InstanceState.CREATED || state == InstanceState.DESTROY_REQUESTED;
        DriverRegistration driver = liveDriver;
        if (driver != null && activeRunState && driver.identity.equals(current.identity)) {
            return driver;
        }
        return null;
    }

    /**
     * Reduces each CallResult to a CallOutcome. The names are lowercased with Locale.ROOT so the
     * text does not depend on the device locale, for example STOP_SELF_THEN_STOP_FOREGROUND
     * becomes stop_self_then_stop_foreground.
     */
    public static void logAttempt(PhysicalStopAttempt attempt, CallResult stopSelf, CallResult stopForeground,
            boolean recorded) {
        CallOutcome selfOutcome = RoundingUtils.outcome(stopSelf);
        CallOutcome foregroundOutcome = RoundingUtils.outcome(stopForeground);
        Locale locale = Locale.ROOT;
        String orderName = attempt.order.name().toLowerCase(locale);
        String selfName = selfOutcome.name().toLowerCase(locale);
        String foregroundName = foregroundOutcome.name().toLowerCase(locale);
        // Diagnostic detail text is assembled but not emitted.
        String details = new StringBuilder("attempt=").append(attempt.attemptId).append(" instance=")
                .append(attempt.identity.instanceToken).append(" reason=").append(attempt.reason)
                .append(" order=").append(orderName).append(" stopSelf=").append(selfName)
                .append(" stopForeground=").append(foregroundName).append(" recorded=").append(recorded)
                .toString();
    }

    /**
     * Stores the last call outcomes (only for authorized reports) and builds the diagnostic line.
     * It returns the report's outcome in every case, and errors from the diagnostics go only to
     * ErrorLog.
     */
    public static ForegroundActiveOrRetryStopOutcome recordOutcome(PhysicalIdentity identity, String reason,
            ImmediateStopReport report) {
        ForegroundActiveOrRetryStopOutcome outcome = report.outcome;
        if (report.physicalCallsAuthorized) {
            lastStopSelfState = RoundingUtils.outcome(outcome.stopSelfCall);
            lastStopState = RoundingUtils.outcome(outcome.stopForegroundCall);
        }
        try {
            PhysicalStopAttempt attempt = report.attempt;
            if (attempt != null) {
                logAttempt(attempt, outcome.stopSelfCall, outcome.stopForegroundCall, report.recorded);
            }
            PhysicalStopAttempt reportAttempt = report.attempt;
            // Reports without an attempt show attempt=0.
            long attemptId = reportAttempt != null ? reportAttempt.attemptId : 0L;
            String bookkeepingFailure = report.bookkeepingFailure;
            String details = "instance=" + identity.instanceToken + " reason=" + reason
                    + " requestAccepted=" + report.requestAccepted + " attempt=" + attemptId
                    + " recorded=" + report.recorded
                    + " physicalCallsAuthorized=" + report.physicalCallsAuthorized
                    + " deferredForStart=" + report.deferredForStart + " bookkeepingFailure="
                    + (bookkeepingFailure == null ? "none" : bookkeepingFailure);
            return outcome;
        } catch (Throwable e) {
            ErrorLog.log(e);
            return outcome;
        }
    }

    /**
     * Converts both results, lets the ledger record them under lock, releases the in-flight mark
     * if it belongs to this attempt, and wakes waiters. It returns whatever the ledger reports as
     * recorded.
     */
    public static boolean recordStopResult(PhysicalStopAttempt attempt, CallResult stopSelf,
            CallResult stopForeground) {
        CallOutcome selfOutcome = RoundingUtils.outcome(stopSelf);
        CallOutcome foregroundOutcome = RoundingUtils.outcome(stopForeground);
        boolean recorded;
        synchronized (lock) {
            recorded = ledger.recordAttemptResult(attempt, selfOutcome, foregroundOutcome,
                    SystemClock.uptimeMillis());
            if (Objects.equals(inFlightAttempt, attempt)) {
                inFlightAttempt = null;
            }
            lock.notifyAll();
        }
        return recorded;
    }

    public static boolean requestStop(PhysicalIdentity identity, String reason, StopOrder order) {
        boolean accepted;
        synchronized (lock) {
            accepted = ledger.requestStop(SystemClock.uptimeMillis(), identity, order, reason);
            if (accepted) {
                // Waiters are woken only when the ledger accepted the request, because a rejected
                // request leaves nothing new to poll.
                lock.notifyAll();
            }
        }
        String orderName = order.name().toLowerCase(Locale.ROOT);
        String details = "instance=" + identity.instanceToken + " reason=" + reason + " order=" + orderName
                + " accepted=" + accepted;
        return accepted;
    }

    /**
     * Claims the supervisor role only if no supervisor is registered; otherwise it returns at
     * once. The claimed thread then runs runLoop repeatedly until it loses ownership.
     */
    public static void superviseThread(Thread thread) {
        boolean accepted;
        synchronized (lock) {
            if (supervisorThread != null) {
                accepted = false;
            } else {
                supervisorThread = thread;
                restartRequests += 1L;
                lock.notifyAll();
                accepted = true;
            }
        }
        if (!accepted) {
            return;
        }
        // The 1 s sleep comes before each run, so a loop that keeps failing restarts at most about
        // once per second.
        while (supervisorThread == thread) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // Interrupts are ignored; ownership is re-checked by the loop.
            }
            DriverRegistration driver = null;
            try {
                runLoop();
            } catch (Throwable e) {
                boolean cleaned;
                synchronized (lock) {
                    // Cleanup happens only while this thread still owns the role. A thread that
                    // has been replaced returns without touching the in-flight attempt or the
                    // ledger.
                    cleaned = supervisorThread == thread;
                    if (cleaned) {
                        PhysicalStopAttempt pending = inFlightAttempt;
                        if (pending != null) {
                            ledger.onAttemptFinished(pending, SystemClock.uptimeMillis());
                            inFlightAttempt = null;
                        }
                        lastFailureName = e.getClass().getSimpleName();
                        // The live driver is captured under the same lock as the cleanup, so the
                        // fallback targets the instance that was live when the failure happened.
                        driver = currentLiveDriver();
                        lock.notifyAll();
                    }
                }
                if (!cleaned) {
                    return;
                }
                try {
                    String failureDetails = "type=" + e.getClass().getSimpleName();
                } catch (Throwable logFailure) {
                    ErrorLog.log(logFailure);
                }
                if (driver != null) {
                    // The fallback runs outside lock because triggerFallback takes the lock itself
                    // several times and runs stop calls.
                    triggerFallback(driver, e.getClass().getSimpleName());
                }
            }
        }
    }

    /**
     * restart skips the backoff check, notifyRuntime also counts a successful start in
     * restartRequests, startRestart allows arming a recovery tick, and expected limits the work to
     * a moment when that identity is the live driver. When expected is not current, nothing is
     * tried and the result is UNAVAILABLE_NO_LIVE_DRIVER.
     */
    public static DriverAvailability ensureSupervisor(boolean restart, boolean notifyRuntime, boolean startRestart,
            PhysicalIdentity expected) {
        boolean valid = true;
        Throwable failure = null;
        boolean ready = false;
        DriverRegistration ambiguous = null;
        Thread started = null;
        synchronized (lock) {
            boolean expectedCurrent = true;
            if (expected != null) {
                DriverRegistration current = currentLiveDriver();
                expectedCurrent = Objects.equals(current != null ? current.identity : null, expected);
            }
            if (expectedCurrent) {
                Thread existing = supervisorThread;
                // A registered thread that has died counts as missing, so a new candidate replaces
                // it.
                if (existing == null || !existing.isAlive()) {
                    long uptimeMillis = SystemClock.uptimeMillis();
                    boolean backingOff = false;
                    if (!restart) {
                        if (uptimeMillis < 0L) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        // Example: a failed start at uptime 10000 sets lastTick to 11000, so a
                        // call at 10500 backs off and only the fallback below runs.
                        backingOff = uptimeMillis < restartBackoff.lastTick;
                    }
                    if (backingOff) {
                        ambiguous = currentLiveDriver();
                    } else {
                        Thread candidate;
                        try {
                            ResetTask task = new ResetTask(1);
                            ThreadExceptionHandler handler = new ThreadExceptionHandler();
                            candidate = new Thread(task, "xht-download-fg-physical");
                            candidate.setDaemon(true);
                            candidate.setUncaughtExceptionHandler(handler);
                        } catch (Throwable e) {
                            if (uptimeMillis < 0L) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            // Saturating add of 1000 ms. Math.max keeps any later backoff that is
                            // already set.
                            restartBackoff.lastTick = Math.max(restartBackoff.lastTick,
                                    Long.MAX_VALUE - uptimeMillis >= 1000L ? uptimeMillis + 1000L : Long.MAX_VALUE);
                            failure = e;
                            candidate = null;
                        }
                        if (candidate == null) {
                            lastFailureName = failure != null ? failure.getClass().getSimpleName() : null;
                            ambiguous = currentLiveDriver();
                        } else {
                            // Published before start() so that, if start fails, the check below
                            // can tell whether this candidate is still the registered supervisor.
                            supervisorThread = candidate;
                            Object startResult;
                            try {
                                candidate.start();
                                startResult = new StartedState(candidate);
                            } catch (Throwable e) {
                                startResult = new FailedState(e);
                            }
                            if (startResult instanceof StartedState) {
                                supervisorStartCount += 1L;
                                if (notifyRuntime) {
                                    restartRequests += 1L;
                                }
                                started = ((StartedState) startResult).thread;
                                ready = true;
                            } else {
                                FailedState startFailure = (FailedState) startResult;
                                // Clears the registration only if it still refers to the failed
                                // candidate.
                                if (supervisorThread == candidate) {
                                    supervisorThread = null;
                                }
                                failure = startFailure.throwable;
                                lastFailureName = startFailure.throwable.getClass().getSimpleName();
                                if (uptimeMillis < 0L) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                }
                                restartBackoff.lastTick = Math.max(restartBackoff.lastTick,
                                        Long.MAX_VALUE - uptimeMillis < 1000L ? Long.MAX_VALUE : uptimeMillis + 1000L);
                                ambiguous = currentLiveDriver();
                            }
                        }
                    }
                } else {
                    ready = true;
                }
            }
        }
        if (started != null) {
            try {
                String startDetails = "processEpoch=" + processEpoch + " restart=" + notifyRuntime;
            } catch (Throwable e) {
                ErrorLog.log(e);
            }
        }
        if (failure != null) {
            try {
                String failureDetails = "type=".concat(failure.getClass().getSimpleName());
            } catch (Throwable e) {
                ErrorLog.log(e);
            }
        }
        // READY wins. Otherwise the result depends on whether a live driver was captured, which
        // decides whether a fallback is needed.
        DriverAvailability availability = ready ? DriverAvailability.READY
                : ambiguous != null ? DriverAvailability.UNAVAILABLE_WITH_LIVE_DRIVER
                : DriverAvailability.UNAVAILABLE_NO_LIVE_DRIVER;
        if (availability == DriverAvailability.UNAVAILABLE_WITH_LIVE_DRIVER) {
            if (ambiguous == null) {
                throw new IllegalStateException("Required value was null.");
            }
            // The trigger is the failure type, or "restart_backoff" when the start was skipped
            // because of the backoff.
            triggerFallback(ambiguous, failure != null ? failure.getClass().getSimpleName() : "restart_backoff");
            if (startRestart) {
                PhysicalIdentity identity = ambiguous.identity;
                boolean scheduleCleared;
                synchronized (lock) {
                    Thread thread = supervisorThread;
                    // A tick is armed only while no supervisor is alive and the same identity is
                    // still live. Otherwise any tick for this instance is cancelled.
                    if (thread == null || !thread.isAlive()) {
                        DriverRegistration current = currentLiveDriver();
                        scheduleCleared = Objects.equals(current != null ? current.identity : null, identity);
                    } else {
                        scheduleCleared = false;
                    }
                }
                if (!scheduleCleared) {
                    if (((Lazy) fallbackScheduler).isInitialized()) {
                        ((TickScheduler) ((Lazy) fallbackScheduler).getValue()).cancel(identity.instanceToken);
                    }
                } else {
                    TickScheduler scheduler = (TickScheduler) ((Lazy) fallbackScheduler).getValue();
                    long instanceToken = identity.instanceToken;
                    // Instance tokens must be positive, because the scheduler orders ticks by
                    // token.
                    if (instanceToken <= 0L) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    boolean replaced = false;
                    Runnable replacedCallback = null;
                    PendingTick task = null;
                    synchronized (scheduler.lock) {
                        // While a tick is running, the largest token seen is kept for it. For
                        // example, pending 3 and token 5 give 5, and no pending value gives the
                        // token itself.
                        if (scheduler.running != null) {
                            // A fallback is already running; remember the newest instance for it.
                            Long pending = scheduler.pendingTicket;
                            scheduler.pendingTicket = Math.max(
                                    pending != null ? pending.longValue() : instanceToken, instanceToken);
                        } else {
                            PendingTick current = scheduler.scheduled;
                            // Only a newer token replaces the scheduled tick. An equal or older
                            // token leaves the schedule as it is and counts as armed.
                            if (current == null || current.ownerToken < instanceToken) {
                                replacedCallback = current != null ? current.runnable : null;
                                task = scheduler.scheduled = scheduler.createTick(instanceToken);
                                replaced = true;
                            }
                        }
                    }
                    boolean armed;
                    if (!replaced) {
                        armed = true;
                    } else {
                        // The replaced tick's callback is removed from the Handler before the new
                        // tick is posted, so only the newest tick can fire.
                        if (replacedCallback != null) {
                            ((Handler) ((Lazy) scheduler.handlerHolder.lock).getValue())
                                    .removeCallbacks(replacedCallback);
                        }
                        armed = scheduler.postTick(task);
                    }
                    long deadline;
                    // Checked again after arming, because a supervisor may have come back or the
                    // live identity may have changed meanwhile. In either case the tick just armed
                    // is cancelled.
                    synchronized (lock) {
                        Thread thread = supervisorThread;
                        if (thread == null || !thread.isAlive()) {
                            DriverRegistration current = currentLiveDriver();
                            if (!Objects.equals(current != null ? current.identity : null, identity)) {
                                valid = false;
                            }
                        } else {
                            valid = false;
                        }
                        deadline = fallbackDeadlineMs;
                    }
                    if (!valid) {
                        ((TickScheduler) ((Lazy) fallbackScheduler).getValue()).cancel(identity.instanceToken);
                    }
                    try {
                        String scheduleDetails = "instance=" + identity.instanceToken + " armed=" + armed
                                + " valid=" + valid + " nextFallbackUptimeMs=" + deadline;
                    } catch (Throwable e) {
                        ErrorLog.log(e);
                    }
                }
            }
        }
        return availability;
    }

    /**
     * Stops the given driver's instance directly when the supervisor cannot do it. It is debounced
     * per identity, runs the stop through startGate, records the outcome, and handles any timeout
     * event after the lock is released.
     */
    public static void triggerFallback(DriverRegistration driver, String trigger) {
        PhysicalIdentity identity = driver.identity;
        boolean shouldFallback;
        synchronized (lock) {
            long now = SystemClock.uptimeMillis();
            // Example: a fallback at uptime 20000 sets the deadline to 25000. A second trigger for
            // the same identity at 23000 is skipped, while one at 25000 proceeds.
            if (Objects.equals(lastFallbackIdentity, identity) && now < fallbackDeadlineMs) {
                shouldFallback = false;
            } else {
                lastFallbackIdentity = identity;
                long windowMs = fallbackWindowMs;
                // Saturating add of the 5000 ms window.
                fallbackDeadlineMs = Long.MAX_VALUE - now >= windowMs ? now + windowMs : Long.MAX_VALUE;
                shouldFallback = true;
            }
        }
        if (!shouldFallback) {
            return;
        }
        long count;
        synchronized (lock) {
            fallbackCount += 1L;
            count = fallbackCount;
        }
        FailureClosePreparation prepared;
        try {
            synchronized (lock) {
                DownloadForegroundGuardSnapshot snapshot = ledger.snapshot();
                DriverRegistration owner = liveDriver;
                PhysicalIdentity ownerCurrent = owner != null ? owner.identity : null;
                PhysicalIdentity target = driver.identity;
                // If the ledger is no longer alive for the target, or the target is no longer the
                // live driver, the stop is prepared as not accepted and no call runs.
                if (!snapshot.isAliveFor(target) || !Objects.equals(ownerCurrent, target)) {
                    prepared = new FailureClosePreparation(false, null, null);
                } else {
                    boolean accepted = ledger.requestStop(SystemClock.uptimeMillis(), driver.identity,
                            StopOrder.STOP_SELF_THEN_STOP_FOREGROUND, "supervisor_thread_failed");
                    TimeoutEvent event;
                    if (accepted) {
                        // A timeout generation is opened only for an accepted request. Its event
                        // is handled further down, outside lock.
                        event = ForegroundTimeoutTracker.openGeneration("supervisor_thread_failed",
                                EmptyList.INSTANCE);
                    } else {
                        event = null;
                    }
                    lock.notifyAll();
                    prepared = new FailureClosePreparation(accepted, event, null);
                }
            }
        } catch (Throwable e) {
            prepared = new FailureClosePreparation(false, null, "prepare_".concat(e.getClass().getSimpleName()));
        }
        ImmediateStopReport report;
        if (!prepared.accepted) {
            ThrownResult failure = new ThrownResult(new IllegalStateException("supervisor fallback identity is stale"));
            report = new ImmediateStopReport(null, new ForegroundActiveOrRetryStopOutcome(failure, failure),
                    false, false, false, false, prepared.bookkeepingFailure);
        } else {
            Object execution = startGate.runSequence(new SequenceSeedAction(6, driver));
            // A deferred fallback is reported as accepted but with no calls made, and
            // deferredForStart is set.
            if (execution.equals(Sentinel.ACCEPTED)) {
                ThrownResult failure = new ThrownResult(
                        new IllegalStateException("supervisor fallback deferred for start"));
                report = new ImmediateStopReport(null, new ForegroundActiveOrRetryStopOutcome(failure, failure),
                        true, false, false, true, prepared.bookkeepingFailure);
            } else {
                report = (ImmediateStopReport) ((SequenceSucceeded) execution).value;
            }
        }
        TimeoutEvent event = prepared.event;
        if (event != null) {
            try {
                ForegroundTimeoutTracker.handleEvent(event);
            } catch (Throwable e) {
                ErrorLog.log(e);
            }
        }
        ForegroundActiveOrRetryStopOutcome outcome = recordOutcome(driver.identity, "supervisor_thread_failed",
                report);
        try {
            Locale locale = Locale.ROOT;
            String selfName = RoundingUtils.outcome(outcome.stopSelfCall).name().toLowerCase(locale);
            String foregroundName = RoundingUtils.outcome(outcome.stopForegroundCall).name().toLowerCase(locale);
            String details = "instance=" + driver.identity.instanceToken + " trigger=" + trigger
                    + " fallbackCount=" + count + " accepted=" + prepared.accepted
                    + " deferredForStart=" + report.deferredForStart + " stopSelf=" + selfName
                    + " stopForeground=" + foregroundName;
        } catch (Throwable e) {
            ErrorLog.log(e);
        }
        // Without authorized calls nothing was stopped, so the debounce deadline is reset to now,
        // letting the next trigger run at once.
        if (!report.physicalCallsAuthorized) {
            PhysicalIdentity fallbackIdentity = driver.identity;
            synchronized (lock) {
                // Let the next failure retry the fallback right away.
                if (Objects.equals(lastFallbackIdentity, fallbackIdentity)) {
                    fallbackDeadlineMs = SystemClock.uptimeMillis();
                }
            }
        }
    }

    /**
     * Never returns normally. Interrupts only restart the poll, a poll failure waits up to 1 s on
     * lock before retrying, and an Error or other non-runtime throwable ends the loop and reaches
     * superviseThread.
     */
    public static void runLoop() {
        while (true) {
            StopWork work;
            try {
                work = takeNextAttempt();
            } catch (InterruptedException e) {
                continue;
            } catch (RuntimeException e) {
                String pollDetails = "stage=poll type=".concat(e.getClass().getSimpleName());
                try {
                    synchronized (lock) {
                        // The wait can end early through any notifyAll from a ledger change.
                        lock.wait(1000L);
                    }
                } catch (InterruptedException interrupted) {
                    // The loop continues polling after an interrupt.
                }
                continue;
            }
            try {
                executeAttempt(work);
            } catch (RuntimeException e) {
                String executeDetails = "stage=execute type=".concat(e.getClass().getSimpleName());
                ThrownResult failed = new ThrownResult(e);
                try {
                    PhysicalStopAttempt attempt = work.attempt;
                    // A failed execution is recorded as both calls thrown, which also releases the
                    // in-flight mark for the next attempt.
                    logAttempt(attempt, failed, failed, recordStopResult(attempt, failed, failed));
                } catch (Throwable secondary) {
                    ErrorLog.log(secondary);
                }
            }
        }
    }

    /**
     * Runs block with the lock held, so other ledger users wait until it returns. The snapshot it
     * receives treats an in-flight attempt as a pending destroy and blocks opening the next
     * generation while that attempt runs.
     */
    public static Object withLedger(Function1 block) {
        Object result;
        synchronized (lock) {
            DownloadForegroundGuardSnapshot snapshot = ledger.snapshot();
            boolean destroyPending = snapshot.destroyPending || inFlightAttempt != null;
            boolean canOpenNextGeneration = snapshot.canOpenNextGeneration && inFlightAttempt == null;
            result = block.invoke(new DownloadForegroundGuardSnapshot(snapshot.identity, snapshot.instanceState,
                    snapshot.startObligationState, snapshot.destroyReason, destroyPending, canOpenNextGeneration));
        }
        return result;
    }

    /**
     * A driver published before the ledger accepted it. Nothing publishes one in this build; the
     * service's onCreate only reads it.
     */
    public static volatile DriverRegistration pendingDriver;

    /** Called once per process from XhtApplication.onCreate, after the gate was restored. */
    public static void initialize() {
        // With startRestart false, an UNAVAILABLE_WITH_LIVE_DRIVER result still triggers the
        // fallback but arms no recovery tick.
        ensureSupervisor(false, false, false, null);
    }

    /** The clock of the supervisor recovery ticks (Handler.postAtTime uses uptime). */
    public static long now() {
        return SystemClock.uptimeMillis();
    }

    /**
     * The scheduled recovery tick for a live instance whose supervisor thread could not be
     * started. Returns true when no further tick is needed: the supervisor runs again, the instance
     * is no longer the live driver, or a new supervisor was started now.
     */
    public static boolean runScheduledSupervisorRecovery(long instanceToken) {
        DriverRegistration driver;
        synchronized (lock) {
            Thread thread = supervisorThread;
            // When a supervisor is alive, no further tick is needed.
            if (thread != null && thread.isAlive()) {
                return true;
            }
            driver = currentLiveDriver();
            // The tick belongs to one instance token. Once that instance is no longer the live
            // driver, the tick stops without starting anything.
            if (driver == null || driver.identity.instanceToken != instanceToken) {
                return true;
            }
        }
        // The identity is passed as expected, so nothing starts if the live driver changed after
        // the lock was released. notifyRuntime true counts a successful start as a restart
        // request.
        return ensureSupervisor(false, true, false, driver.identity) == DriverAvailability.READY;
    }

    /** The recovery tick could not be posted: the instance is stopped through the fallback now. */
    public static void onRecoveryScheduleRejected(long instanceToken) {
        DriverRegistration driver;
        synchronized (lock) {
            driver = currentLiveDriver();
        }
        // The token is compared outside lock against the driver captured inside it, so only the
        // instance the tick was meant for is stopped.
        if (driver != null && driver.identity.instanceToken == instanceToken) {
            triggerFallback(driver, "recovery_schedule_rejected");
        }
    }

    /** onStartCommand's question: may this instance take the gate's pending start? */
    public static ForegroundStartResolution resolveStart(PhysicalStartCheck check) {
        // check is applied to the adjusted snapshot while lock is held, and its result is cast to
        // the resolution type.
        return (ForegroundStartResolution) withLedger(check);
    }

    /**
     * Service.onTimeout (Android 15 time limit of dataSync services): the live instance of identity
     * is stopped at once, stopSelf first, under the start gate so no startForeground runs meanwhile.
     * Without a live driver for the identity both calls count as thrown.
     */
    public static StopTransaction stopForTimeout(PhysicalIdentity identity) {
        DriverRegistration driver;
        synchronized (lock) {
            driver = currentLiveDriver();
        }
        // A driver with no service binding cannot make the calls, so this is treated the same as
        // having no live driver.
        if (driver == null || driver.driver == null || !driver.identity.equals(identity)) {
            ThrownResult failure = new ThrownResult(new IllegalStateException("no live driver for timeout stop"));
            return new StopTransaction(failure, failure, null);
        }
        ServiceHolder holder = driver.driver;
        StopRequest request;
        // Only the bookkeeping step in prepareStop runs while the gate's lock is held. The calls
        // themselves run in stop after unlock.
        startGate.lock.lock();
        try {
            // The two references are bound to holder, so stop invokes that instance's
            // requestStopSelf and requestStopForeground.
            request = prepareStop(identity, "system_timeout",
                    new MethodReference(0, holder, ServiceHolder.class, "requestStopSelf", "requestStopSelf()V", 0, 0, 0),
                    new MethodReference(0, holder, ServiceHolder.class, "requestStopForeground",
                            "requestStopForeground()V", 0, 0, 1));
        } finally {
            startGate.lock.unlock();
        }
        return stop(identity, "system_timeout", request);
    }

    /**
     * The bookkeeping half of an immediate stop (stopSelf first), like claimPhysicalStop: under lock
     * the ledger takes the stop request for identity and, when physical calls are allowed, hands
     * out the attempt. Nothing is called yet; stop() runs the calls.
     */
    public static StopRequest prepareStop(PhysicalIdentity identity, String reason, Function0 stopSelf,
            Function0 stopForeground) {
        StopOrder order = StopOrder.STOP_SELF_THEN_STOP_FOREGROUND;
        boolean requestAccepted = false;
        boolean physicalCallsAuthorized = false;
        PhysicalStopAttempt attempt = null;
        String claimFailure = null;
        try {
            synchronized (lock) {
                try {
                    DownloadForegroundGuardSnapshot snapshot = ledger.snapshot();
                    // Same authorization rule as claimPhysicalStop: the ledger must be alive for
                    // identity and no start obligation may be pending.
                    physicalCallsAuthorized = snapshot.isAliveFor(identity)
                            && snapshot.startObligationState != ForegroundPhase.START_OBLIGATION_PENDING;
                    if (snapshot.isAliveFor(identity)) {
                        // An older in-flight attempt is finished first, so the attempt handed out
                        // here becomes the only in-flight one.
                        PhysicalStopAttempt pending = inFlightAttempt;
                        if (pending != null) {
                            ledger.onAttemptFinished(pending, SystemClock.uptimeMillis());
                            inFlightAttempt = null;
                        }
                        requestAccepted = ledger.requestStop(SystemClock.uptimeMillis(), identity, order, reason);
                        if (requestAccepted && physicalCallsAuthorized) {
                            attempt = ledger.nextAction(SystemClock.uptimeMillis()).stopAttempt;
                            if (attempt != null) {
                                inFlightAttempt = attempt;
                            }
                        }
                    }
                    lock.notifyAll();
                } catch (Throwable e) {
                    // A throw after claiming must not leave an attempt in the request.
                    // claimFailure records the exception type instead.
                    attempt = null;
                    throw e;
                }
            }
        } catch (Throwable e) {
            claimFailure = "claim_".concat(e.getClass().getSimpleName());
        }
        return new StopRequest(order, stopSelf, stopForeground, attempt, requestAccepted, physicalCallsAuthorized,
                claimFailure);
    }

    /**
     * The call half of an immediate stop prepared by prepareStop: runs both calls when they were
     * authorized (both count as thrown otherwise), records the attempt in the ledger and the last
     * results, and reports how the calls ended.
     */
    public static StopTransaction stop(PhysicalIdentity identity, String reason, StopRequest request) {
        ForegroundActiveOrRetryStopOutcome outcome;
        // Unauthorized requests skip both callbacks, and each result is the same ThrownResult.
        if (!request.physicalCallsAuthorized) {
            ThrownResult failure = new ThrownResult(new IllegalStateException("physical stop is not executable"));
            outcome = new ForegroundActiveOrRetryStopOutcome(failure, failure);
        } else {
            outcome = createStopCall(identity, reason, request.order, request.stopSelf, request.stopForeground);
        }
        boolean recorded = false;
        String failure = request.claimFailure;
        PhysicalStopAttempt attempt = request.attempt;
        if (attempt != null) {
            try {
                // Recording clears the in-flight mark. If it throws, the block below finishes the
                // attempt in the ledger directly instead.
                recorded = recordStopResult(attempt, outcome.stopSelfCall, outcome.stopForegroundCall);
            } catch (Throwable e) {
                if (failure == null) {
                    failure = "record_".concat(e.getClass().getSimpleName());
                }
                synchronized (lock) {
                    ledger.onAttemptFinished(attempt, SystemClock.uptimeMillis());
                    if (Objects.equals(inFlightAttempt, attempt)) {
                        inFlightAttempt = null;
                    }
                    lock.notifyAll();
                }
            }
        }
        ImmediateStopReport report = new ImmediateStopReport(attempt, outcome, request.requestAccepted, recorded,
                request.physicalCallsAuthorized, false, failure);
        // Updates lastStopSelfState and lastStopState for authorized requests and writes the
        // diagnostic line. Its returned outcome is the same one already held here.
        recordOutcome(identity, reason, report);
        return new StopTransaction(outcome.stopSelfCall, outcome.stopForegroundCall, report);
    }

    /**
     * onDestroy of an instance (callers hold the start gate's lock): while the ledger is alive for
     * identity, its foreground is stopped when it is still the registered driver, the result goes
     * to onResult, and the session is closed in the ledger, taking the live driver and any
     * fallback record of the identity with it (ForegroundStartTask's stop kind). Returns whether
     * the ledger confirmed the destroy; false for an instance it never accepted or no longer owns.
     */
    public static boolean submitForegroundStopIfAccepted(PhysicalIdentity identity, Function0<?> stopForeground,
            Function1<? super CallResult, ?> onResult) {
        // The task stores the stop call's CallResult in resultRef.element when it runs the call.
        // onResult is invoked only in that case, after the task has returned.
        kotlin.jvm.internal.Ref.ObjectRef resultRef = new kotlin.jvm.internal.Ref.ObjectRef();
        boolean released = (Boolean) new ForegroundStartTask(resultRef, stopForeground, identity, 2).invoke();
        if (resultRef.element != null) {
            onResult.invoke((CallResult) resultRef.element);
        }
        return released;
    }

    /**
     * A later startForeground of a running instance (notification refresh): applied only while the
     * ledger owns identity in state CREATED with no stop under way (DispatchTask's owner-checked
     * kind). Returns whether it ran.
     */
    public static boolean submitStartForegroundIfAccepted(PhysicalIdentity identity, Function0<?> startAction) {
        // The task's Boolean result is returned unchanged to the caller.
        return (Boolean) new DispatchTask(1, startAction, identity).invoke();
    }
}
