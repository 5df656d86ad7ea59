/*
 * Derives app foreground state from activity lifecycle callbacks and links it to the
 * foreground-service stop machinery. Each resume, pause or destroy becomes an event that the
 * shared VisibilityTracker reduces under lock. The result sets appForeground, can begin or end a
 * stop in ForegroundStopCoordinator, and yields an epoch that is checked again 500 ms later on
 * delayedExecutor. The other static methods wrap the shared ForegroundSession in timeoutGate:
 * opening generations, turning timeout events into ordered stop requests, and removing or draining
 * pending tasks. timeoutGate is never assigned here, so it must be set before any of those methods
 * run.
 */
package app.foreground;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.journal.AnimatedValue;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.Pair;
import kotlin.Lazy;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Only the resume, pause and destroy callbacks do any work; the other callbacks are empty.
 */
public final class ForegroundTimeoutTracker implements Application.ActivityLifecycleCallbacks {

    public static final ForegroundTimeoutTracker instance = new ForegroundTimeoutTracker();
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Guards activityIds, activityCounter and each reduction by stateStore, so lifecycle events
     * are reduced one at a time.
     */
    public static final Object lock = new Object();

    /**
     * Written under lock in recordLifecycle but volatile, so readers can check it without taking
     * the lock.
     */
    public static volatile boolean appForeground = false;
    /**
     * Only ever incremented, so an id is never handed out twice, even after its activity is
     * destroyed.
     */
    public static long activityCounter = 0L;
    /**
     * Largest event id that openGeneration has seen.
     */
    public static volatile long highestGeneration = 0L;

    public static final VisibilityTracker stateStore = new VisibilityTracker();
    /**
     * Keyed by reference, so an Activity subclass that overrides equals still gets its own id per
     * instance.
     */
    public static final IdentityHashMap<Activity, String> activityIds = new IdentityHashMap<>();
    public static ForegroundSession timeoutGate;
    public static AnimatedValue journal;
    public static final ScheduledThreadPoolExecutor executor;
    public static final ScheduledThreadPoolExecutor delayedExecutor;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static {
        // Each pool has exactly one thread. Cancelled tasks leave the queue at once, and shutdown
        // drops any delayed or periodic tasks that are still waiting. This one runs gate
        // transitions (StateTransitionTask and ScheduledGateTask kind 0).
        ScheduledThreadPoolExecutor gateExecutor =
            new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(0));
        gateExecutor.setRemoveOnCancelPolicy(true);
        gateExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        gateExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        executor = gateExecutor;

        // Second single-thread pool with the same policies, so the delayed epoch checks from
        // recordLifecycle and the gate transitions never share a queue.
        ScheduledThreadPoolExecutor scheduler =
            new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(1));
        scheduler.setRemoveOnCancelPolicy(true);
        scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        scheduler.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        delayedExecutor = scheduler;
    }

    /**
     * Gives each activity instance an id the first time it is seen and returns the same id on
     * later calls. For example, the first activity seen gets "activity-1" and the next one
     * "activity-2".
     */
    public static String activityId(Activity activity) {
        synchronized (lock) {
            String id = activityIds.get(activity);
            if (id == null) {
                id = "activity-" + (++activityCounter);
                activityIds.put(activity, id);
            }
            return id;
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedState) {}
    @Override public void onActivityStarted(Activity activity) {}

    /**
     * Resume, pause and destroy events all pass !isInPictureInPictureMode() as their flag, so an
     * activity in picture-in-picture mode reports false.
     */
    @Override public void onActivityResumed(Activity activity) {
        recordLifecycle(new ResumeState(
            activityId(activity),
            !activity.isInPictureInPictureMode()
        ));
    }

    @Override public void onActivityPaused(Activity activity) {
        recordLifecycle(new PauseEvent(
            activityId(activity),
            !activity.isInPictureInPictureMode()
        ));
    }

    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override public void onActivityDestroyed(Activity activity) {
        // The id is read before the event is recorded and removed only afterwards, so the destroy
        // event carries the same id as that activity's earlier events.
        String id = activityId(activity);
        boolean finishing = !activity.isInPictureInPictureMode();

        recordLifecycle(
            new DestroyRequest(id, finishing));

        synchronized (lock) {
            activityIds.remove(activity);
        }
    }

    /**
     * Runs in three steps. First it reduces the event under lock. Then, only if a stop began or
     * ended, it reads coordinator state outside lock to build diagnostics. Finally it schedules a
     * re-check of the reduction's epoch.
     */
    public static void recordLifecycle(EngineCommand event) {
        Long epochToSchedule = null;
        String enteredBackgroundReason = null;
        synchronized (lock) {
            VisibilityReduction reduction = stateStore.applyEvent(event);
            // Only the second and fourth visibility states change the foreground flag.
            switch (reduction.snapshot.phase.ordinal()) {
                case 1 -> appForeground = true;
                case 3 -> appForeground = false;
                default -> { }
            }
            // endStop is called only when the reduction asks for a budget reset, because &&
            // short-circuits.
            if (reduction.shouldResetBackgroundBudget
                && ForegroundStopCoordinator.INSTANCE.endStop()) {
                enteredBackgroundReason = "download_fg_app_foreground_reset";
            }
            // This runs after the phase switch and clears appForeground even if that switch has
            // just set it. If both branches fire, the background reason overwrites the reset
            // reason.
            if (reduction.didConfirmBackground) {
                appForeground = false;
                if (ForegroundStopCoordinator.INSTANCE.beginStop()) {
                    enteredBackgroundReason = "download_fg_app_background_confirmed";
                }
            }
            // The epoch can be null, and in that case no delayed check is scheduled.
            epochToSchedule = reduction.epoch;
        }
        // The coordinator lock is taken three separate times, so the snapshot, restart tick and
        // fallback fields can come from slightly different moments.
        if (enteredBackgroundReason != null) {
            Object coordinatorLock = ForegroundStopCoordinator.lock;
            SessionSnapshot physical;
            PhysicalStopAttempt executing;
            Thread supervisor;
            synchronized (coordinatorLock) {
                physical = ForegroundStopCoordinator.ledger.toSnapshot(SystemClock.uptimeMillis());
                executing = ForegroundStopCoordinator.inFlightAttempt;
                supervisor = ForegroundStopCoordinator.supervisorThread;
            }
            long nextRestart;
            synchronized (coordinatorLock) {
                nextRestart = ForegroundStopCoordinator.restartBackoff.lastTick;
            }
            PhysicalIdentity lastFallback;
            Long nextFallback;
            synchronized (coordinatorLock) {
                lastFallback = ForegroundStopCoordinator.lastFallbackIdentity;
                nextFallback = ForegroundStopCoordinator.fallbackDeadlineMs;
            }
            PhysicalIdentity instance = physical.activeIdentity;
            boolean supervisorRecoveryScheduled = false;
            // Recovery counts as armed when the lazy fallback scheduler already exists and any of
            // its scheduled, running or pending tickets belongs to the active instance token.
            // Checking isInitialized avoids creating the scheduler just to read it.
            if (instance != null) {
                Lazy fallbackScheduler = (Lazy) ForegroundStopCoordinator.fallbackScheduler;
                if (fallbackScheduler.isInitialized()) {
                    TickScheduler scheduler = (TickScheduler) fallbackScheduler.getValue();
                    long token = instance.instanceToken;
                    synchronized (scheduler.lock) {
                        PendingTick scheduled = scheduler.scheduled;
                        RunningTick running = scheduler.running;
                        Long pendingToken = scheduler.pendingTicket;
                        supervisorRecoveryScheduled =
                            (scheduled != null && scheduled.ownerToken == token)
                                || (running != null && running.ownerToken == token)
                                || (pendingToken != null && pendingToken == token);
                    }
                }
            }
            PhysicalStopAttempt inFlight = physical.inFlightAttempt;
            Object immediateStopSelf = ForegroundStopCoordinator.lastStopSelfState;
            Object immediateStopForeground = ForegroundStopCoordinator.lastStopState;
            Object onDestroyStopForeground = ForegroundStopCoordinator.lastStopForegroundState;
            // Enum names are lowercased with Locale.ROOT, so the text does not depend on the
            // device locale, and null values stay null. physicalCanOpenNextGeneration is true only
            // if the ledger allows it and no attempt is executing.
            Map<String, Object> details = MapsKt.mapOf(
                new Pair("physicalProcessEpoch", physical.ownerProcessEpoch),
                new Pair("physicalInstanceToken", instance == null ? null : instance.instanceToken),
                new Pair("physicalInstanceState", physical.instanceState.name().toLowerCase(Locale.ROOT)),
                new Pair("physicalForegroundState", physical.foregroundState.name().toLowerCase(Locale.ROOT)),
                new Pair("physicalStartObligation", physical.startObligation.name().toLowerCase(Locale.ROOT)),
                new Pair("physicalDestroyReason", physical.destroyReason),
                new Pair("physicalDestroyRequestedAtUptimeMs", physical.destroyRequestedAtUptimeMs),
                new Pair("physicalStopOrder", physical.stopOrder == null ? null : physical.stopOrder.name().toLowerCase(Locale.ROOT)),
                new Pair("physicalStopSelfAttemptCount", physical.stopSelfAttemptCount),
                new Pair("physicalStopForegroundAttemptCount", physical.stopForegroundAttemptCount),
                new Pair("physicalLastStopSelfResult", physical.lastStopSelfResult == null ? null : physical.lastStopSelfResult.name().toLowerCase(Locale.ROOT)),
                new Pair("physicalLastStopForegroundResult", physical.lastStopForegroundResult == null ? null : physical.lastStopForegroundResult.name().toLowerCase(Locale.ROOT)),
                new Pair("physicalLastImmediateStopSelfResult", immediateStopSelf == null ? null : ((Enum<?>) immediateStopSelf).name().toLowerCase(Locale.ROOT)),
                new Pair("physicalLastImmediateStopForegroundResult", immediateStopForeground == null ? null : ((Enum<?>) immediateStopForeground).name().toLowerCase(Locale.ROOT)),
                new Pair("physicalLastOnDestroyStopForegroundResult", onDestroyStopForeground == null ? null : ((Enum<?>) onDestroyStopForeground).name().toLowerCase(Locale.ROOT)),
                new Pair("physicalInFlightAttemptId", inFlight == null ? null : inFlight.attemptId),
                new Pair("physicalInFlightAttemptInstanceToken", inFlight == null || inFlight.identity == null ? null : inFlight.identity.instanceToken),
                new Pair("physicalInFlightAttemptReason", inFlight == null ? null : inFlight.reason),
                new Pair("physicalExecutingAttemptId", executing == null ? null : executing.attemptId),
                new Pair("physicalExecutingAttemptInstanceToken", executing == null || executing.identity == null ? null : executing.identity.instanceToken),
                new Pair("physicalExecutingAttemptReason", executing == null ? null : executing.reason),
                new Pair("physicalExecutingAttemptOrder", executing == null || executing.order == null ? null : executing.order.name().toLowerCase(Locale.ROOT)),
                new Pair("physicalNextCheckUptimeMs", physical.nextCheckAtUptimeMs),
                new Pair("physicalAppConfirmedBackground", physical.appConfirmedBackground),
                new Pair("physicalBackgroundConsumedUptimeMs", physical.backgroundConsumedDurationMs),
                new Pair("physicalBackgroundRemainingUptimeMs", physical.backgroundRemainingDurationMs),
                new Pair("physicalDestroyConfirmed", physical.destroyConfirmed),
                new Pair("physicalCanOpenNextGeneration", physical.canOpenNextGeneration && executing == null),
                new Pair("physicalSupervisorThreadAlive", supervisor != null && supervisor.isAlive()),
                new Pair("physicalSupervisorThreadName", supervisor == null ? null : supervisor.getName()),
                new Pair("physicalSupervisorThreadStartCount", ForegroundStopCoordinator.supervisorStartCount),
                new Pair("physicalSupervisorThreadRestartCount", ForegroundStopCoordinator.restartRequests),
                new Pair("physicalSupervisorThreadFallbackCount", ForegroundStopCoordinator.fallbackCount),
                new Pair("physicalSupervisorThreadNextRestartUptimeMs", nextRestart),
                new Pair("physicalSupervisorRecoveryArmed", supervisorRecoveryScheduled),
                new Pair("physicalSupervisorFallbackIdentity", lastFallback == null ? null : lastFallback.instanceToken),
                new Pair("physicalSupervisorNextFallbackUptimeMs", nextFallback),
                new Pair("physicalSupervisorThreadFailure", ForegroundStopCoordinator.lastFailureName)
            );
            // The summary is built but not emitted anywhere.
            String summary = "instance=" + details.get("physicalInstanceToken")
                + " state=" + details.get("physicalInstanceState")
                + " consumed=" + details.get("physicalBackgroundConsumedUptimeMs")
                + " remaining=" + details.get("physicalBackgroundRemainingUptimeMs");
        }
        if (epochToSchedule != null) {
            long epochSnapshot = epochToSchedule;
            // Each event that returns an epoch schedules its own kind 2 task. For example, a pause
            // followed by a resume within 500 ms leaves two checks queued, each carrying its own
            // epoch.
            delayedExecutor.schedule(new ScheduledGateTask(epochSnapshot, 2), 500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Asks the gate to begin a close for the owner and raises highestGeneration to the event id.
     * With highestGeneration at 7, an event id of 9 sets it to 9, while an id of 5 leaves it at 7.
     * An empty collection returns the event unchanged; otherwise a copy of the ids is attached, so
     * later changes to the caller's collection do not reach it.
     */
    public static TimeoutEvent openGeneration(String ownerToken, Collection<String> taskIds) {
        TimeoutEvent event = timeoutGate.beginClose(ownerToken);
        highestGeneration = Math.max(highestGeneration, event.eventId);
        if (taskIds.isEmpty()) return event;
        List<String> copiedIds = CollectionsKt.toList(taskIds);
        return TimeoutEvent.withTaskIds(event, copiedIds);
    }

    public static void handleEvent(TimeoutEvent event) {
        // A null reason passes the equals check but then makes the String switch throw
        // NullPointerException, so the reason must not be null.
        String reason = event.reason;
        if (!"service_destroyed".equals(reason)) {
            GateSnapshot gateSnapshot = timeoutGate.snapshot();
            Long serviceInstanceToken = gateSnapshot.serviceInstanceToken;
            // Timeout and start failures stop the service before leaving the foreground.
            StopOrder order;
            switch (reason) {
                case "system_timeout", "system_timeout_latch_failed", "foreground_start_failed" ->
                    order = StopOrder.STOP_SELF_THEN_STOP_FOREGROUND;
                default -> order = StopOrder.STOP_FOREGROUND_THEN_STOP_SELF;
            }
            // A stop is requested only when the gate knows a service instance, identified by the
            // current process epoch and that instance's token.
            if (serviceInstanceToken != null) {
                ForegroundStopCoordinator.INSTANCE.requestStop(
                    new PhysicalIdentity(ForegroundStopCoordinator.processEpoch, serviceInstanceToken),
                    reason,
                    order
                );
            }
        }
        // The state transition is queued for every event, including "service_destroyed" and events
        // that had no instance token.
        executor.execute(new StateTransitionTask(event, 0));
    }

    public static void logEvent(TimeoutEvent event, String tag) {
        long eventId = event.eventId;
        long generationId = event.generation;
        // Reads a fresh gate snapshot, so the phase shown is the one at logging time, not when the
        // event was created.
        String phase = timeoutGate.snapshot().phase.name().toLowerCase(Locale.ROOT);
        // The details are built but not emitted anywhere.
        String details = "event=" + eventId + " generation=" + generationId
            + " source=" + tag + " phase=" + phase;
    }

    public static void removePending(long generation, String key) {
        // Synchronizes on the gate object itself, not on lock. A call for an older generation is
        // ignored: with the gate on generation 4, a call for generation 3 changes nothing.
        synchronized (timeoutGate) {
            if (generation != timeoutGate.generation) return;
            timeoutGate.pendingTasks.remove(key);
            timeoutGate.activeTasks.remove(key);
        }
    }

    public static List drainPending(long generation, long startToken) {
        // The snapshots taken before and after the drain show whether the drain itself moved a
        // start in progress for this generation and start token into STOPPED_OPEN with the start
        // token cleared. Only then is a kind 0 gate task queued. The drained list is returned
        // either way.
        GateSnapshot before = timeoutGate.snapshot();
        List drained = timeoutGate.drainTasks(generation, startToken);
        if (before.generation == generation
            && before.serviceStartToken != null
            && before.serviceStartToken == startToken
            && (before.phase == ForegroundState2.PREPARING_START
                || before.phase == ForegroundState2.STARTING)) {
            GateSnapshot after = timeoutGate.snapshot();
            if (after.generation == generation
                && after.phase == ForegroundState2.STOPPED_OPEN
                && after.serviceStartToken == null) {
                executor.execute(new ScheduledGateTask(generation, 0));
            }
        }
        return drained;
    }

    public static GateSnapshot currentState() {
        return timeoutGate.snapshot();
    }

    /**
     * The service instance with this token finished an idle stop (onDestroy after stopIfIdle): the
     * gate leaves STOPPING_IDLE once the journal says so (ScheduledGateTask kind 1). Runs on the
     * gate executor.
     */
    public static void finishNormalStopOnCell(long instanceToken) {
        // Calls run() directly instead of submitting it, so it runs on whichever thread calls this
        // method.
        new ScheduledGateTask(instanceToken, 1).run();
    }

    public static boolean stopIdentity(PhysicalIdentity identity) {
        ObjectRef details = new ObjectRef();
        details.element = "";
        BooleanRef handled = new BooleanRef();
        // The ledger task can mark the identity as handled, return an event, or do neither. A
        // handled identity returns true even when an event comes back. Otherwise a null event
        // returns false, and any other event goes through handleEvent and returns true.
        TimeoutEvent event = (TimeoutEvent) ForegroundStopCoordinator.INSTANCE.withLedger(
            new IdentityCheckTask(handled, identity, details));
        if (handled.element) {
            return true;
        }
        if (event == null) {
            return false;
        }
        handleEvent(event);
        return true;
    }
}
