/*
 * Packs several zero-argument actions into one Function0, with kind selecting the action and
 * payload holding what it captured. The actions return a fixed value, schedule and later carry out
 * teardown of the cached isolated player engine, and reply to or notify Flutter method channels.
 * Others handle a background-timeout event for downloads and run a physical stop of the foreground
 * service through ForegroundStopCoordinator. Most of them read and change shared static state in
 * EngineManager, DownloadForegroundHub, ForegroundTimeoutTracker and ForegroundStopCoordinator
 * rather than state of their own.
 */
package app.sequence;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.FlutterEngine;
import app.foreground.MethodReference;
import app.foreground.ForegroundStopCoordinator;
import app.foreground.ServiceSession;
import app.foreground.PendingStart;
import app.foreground.DownloadForegroundHub;
import app.foreground.ForegroundTimeoutTracker;
import app.foreground.ServiceHolder;
import app.foreground.ForegroundState;
import app.foreground.ForegroundSnapshot;
import app.foreground.ThrownResult;
import app.foreground.Defaults;
import app.foreground.OpeningNotifyTask;
import foreground.TaskRegistry;
import app.foreground.PendingDestroy;
import app.foreground.TimeoutEvent;
import app.foreground.EngineManager;
import app.foreground.PhysicalIdentity;
import app.foreground.ResultCallback;
import app.foreground.DriverRegistration;
import app.foreground.StopExecutionReport;
import app.foreground.ForegroundActiveOrRetryStopOutcome;
import app.foreground.PhysicalStopAttempt;
import app.foreground.StopWork;
import app.foreground.DispatchRunnable;
import app.util.EventMaps;
import kotlin.collections.CollectionsKt;

import android.content.Context;
import android.os.Handler;

import com.sytedor.tbg.wjapp.MainActivity;
import com.sytedor.tbg.wjapp.XhtDownloadForegroundService;
import com.sytedor.tbg.wjapp.player.FlutterHostTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class SequenceSeedAction implements Function0 {
    public final int kind;
    public final Object payload;

    public SequenceSeedAction(int i, Object obj) {
        this.kind = i;
        this.payload = obj;
    }

    @Override
    public final Object invoke() {
        StopExecutionReport stopExecutionReport;
        ForegroundActiveOrRetryStopOutcome foregroundActiveOrRetryStopOutcome;
        // i doubles as the kind 7 flag for whether the stop attempt is still current; it starts
        // true and any failed check clears it.
        int i = 1;
        switch (this.kind) {
            case 0:
                // Returns the captured value unchanged, acting as a constant supplier.
                return this.payload;
            case 1:
                Context context = (Context) this.payload;
                Handler handler = EngineManager.mainHandler;
                // Only schedules the teardown; the checks and the destroy happen later.
                EngineManager.scheduleDestroy(context, "isolatedPlayerActivityDestroy");
                return Unit.INSTANCE;
            case 2:
                PendingDestroy session = (PendingDestroy) this.payload;
                Handler handler2 = EngineManager.mainHandler;
                Handler handler3 = EngineManager.mainHandler;
                // A session that is no longer the pending one is stale and does nothing, so a
                // superseded scheduled destroy cannot clear newer state.
                if (EngineManager.pendingDestroy == session) {
                    EngineManager.pendingDestroy = null;
                    EngineManager.destroyScheduled = false;
                    // Drops the session's own runnable and idle handler so neither can fire again.
                    session.runnable = null;
                    session.idleHandler = null;
                    FlutterEngine sessionEngine = session.engine;
                    // Teardown goes ahead only if the engine and generation are still the ones the
                    // session was made for; a replaced engine is left alone.
                    if (EngineManager.engine == sessionEngine && EngineManager.generation == session.generation) {
                        // An engine with hosts attached is kept, and only its state is described.
                        if (EngineManager.countHosts(sessionEngine) > 0) {
                            EngineManager.describeState();
                        } else {
                            FlutterHostTracker flutterHostTracker = FlutterHostTracker.INSTANCE;
                            if (flutterHostTracker.isActive()) {
                                EngineManager.describeState();
                                // An active host tracker delays teardown; the session is checked
                                // again after 500 ms.
                                handler3.postDelayed(new OpeningNotifyTask(session, 0), 500L);
                            } else if (EngineManager.activityStartPending || EngineManager.openDeliveryScheduled || EngineManager.pendingOpenArgs != null) {
                                EngineManager.describeState();
                                handler3.postDelayed(new OpeningNotifyTask(session, 1), 500L);
                            } else {
                                EngineManager.activityStartPending = false;
                                EngineManager.describeState();
                                FlutterEngine playerEngine = EngineManager.engine;
                                // With no engine left, only the cache entry and the flags are
                                // cleared.
                                if (playerEngine == null) {
                                    EngineManager.dirty = false;
                                    EngineManager.destroyScheduled = false;
                                    FlutterEngineCache.getInstance().put("xht_isolated_player_engine", null);
                                } else if (EngineManager.countHosts(playerEngine) > 0) {
                                    EngineManager.describeState();
                                } else {
                                    // The cache entry and fields are cleared before destroy, so
                                    // nothing reaches the engine through them afterwards; a
                                    // RuntimeException from destroy is ignored and the cleared
                                    // state stays.
                                    FlutterEngineCache.getInstance().put("xht_isolated_player_engine", null);
                                    EngineManager.engine = null;
                                    EngineManager.engineMode = null;
                                    EngineManager.dirty = false;
                                    EngineManager.destroyScheduled = false;
                                    try {
                                        playerEngine.destroy();
                                    } catch (RuntimeException ignored) {
                                    }
                                }
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            case 3:
                Result replyCallback = (Result) this.payload;
                int activityState = MainActivity.INITIAL_FLAG;
                // Answers the Flutter call with true.
                replyCallback.success(Boolean.TRUE);
                return Unit.INSTANCE;
            case 4:
                MethodChannel statusSink = (MethodChannel) this.payload;
                int activityState2 = MainActivity.INITIAL_FLAG;
                try {
                    // Notifies the Dart side of a stop request without waiting for a reply; a
                    // RuntimeException from the call is swallowed.
                    statusSink.invokeMethod("stopRequested", null, null);
                } catch (RuntimeException e) {
                    e.getMessage();
                }
                return Unit.INSTANCE;
            case 5:
                TimeoutEvent timeoutEvent = (TimeoutEvent) this.payload;
                TaskRegistry taskRegistry = DownloadForegroundHub.taskRegistry;
                ForegroundSnapshot statsSnapshot;
                // Snapshot and clear happen under the registry lock, so every entry cleared is in
                // the snapshot.
                synchronized (taskRegistry) {
                    statsSnapshot = taskRegistry.snapshot();
                    taskRegistry.entries.clear();
                }
                Iterable pendingStarts = DownloadForegroundHub.pendingStarts.values();
                Intrinsics.checkNotNullExpressionValue(pendingStarts, "<get-values>(...)");
                // Pending task ids are collected before the pending starts are answered and
                // cleared.
                ArrayList pendingTaskIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pendingStarts, 10));
                for (PendingStart pendingStart : (Iterable<PendingStart>) pendingStarts) {
                    pendingTaskIds.add(pendingStart.task.taskId);
                }
                Iterable pendingStarts2 = DownloadForegroundHub.pendingStarts.values();
                Intrinsics.checkNotNullExpressionValue(pendingStarts2, "<get-values>(...)");
                for (PendingStart pendingStart2 : (Iterable<PendingStart>) pendingStarts2) {
                    // Each pending start's timeout runnable is removed so it cannot fire after the
                    // start has been answered here.
                    DownloadForegroundHub.mainHandler.removeCallbacks(pendingStart2.timeoutRunnable);
                    ResultCallback resultCallback = pendingStart2.callback;
                    String cancelReason = timeoutEvent.reason;
                    // Each waiting start is refused with the event's reason and its own task
                    // generation.
                    resultCallback.invoke(DownloadForegroundHub.buildAcceptedInfo(pendingStart2.task.generation, cancelReason, false));
                }
                // Emptied only after every callback has run.
                DownloadForegroundHub.pendingStarts.clear();
                // Task ids are the event's ids, then the registry's active ids, then the pending
                // ids, in that order with duplicates kept; e.g. [a], [b] and [a] give [a, b, a].
                List taskIds = CollectionsKt.toList(CollectionsKt.plus(CollectionsKt.plus(timeoutEvent.taskIds, statsSnapshot.activeTaskIds), pendingTaskIds));
                // The event is copied with the merged ids, and both go to the tracker's executor.
                TimeoutEvent updatedEvent = TimeoutEvent.withTaskIds(timeoutEvent, taskIds);
                ForegroundTimeoutTracker.executor.execute(new DispatchRunnable(3, updatedEvent, taskIds));
                int defaultValue = Defaults.logLevel;
                String str = timeoutEvent.reason;
                long generation = timeoutEvent.generation;
                long eventId = timeoutEvent.eventId;
                String tasks = CollectionsKt.joinToString(taskIds, ", ", "", "", -1, "...", null);
                StringBuilder builder = new StringBuilder("reason=");
                builder.append(str);
                builder.append(" generation=");
                builder.append(generation);
                builder.append(" event=").append(eventId).append(" tasks=");
                Intrinsics.checkNotNullParameter(builder.append(tasks).toString(), "details");
                AtomicLong counter = ForegroundState.counter;
                // The updated event is also sent as a map through
                // ForegroundState.sendBackgroundTimeout.
                ForegroundState.sendBackgroundTimeout(EventMaps.toMap(updatedEvent));
                return Unit.INSTANCE;
            case 6:
                DriverRegistration driverRegistration = (DriverRegistration) this.payload;
                ForegroundStopCoordinator foregroundStopCoordinator = ForegroundStopCoordinator.INSTANCE;
                PhysicalIdentity physicalIdentity = driverRegistration.identity;
                ServiceHolder registeredBinding = driverRegistration.driver;
                // Claims a physical stop for the registration's identity with reason
                // supervisor_thread_failed, passing bound references to the driver's
                // requestStopSelf and requestStopForeground.
                return ForegroundStopCoordinator.claimPhysicalStop(physicalIdentity, "supervisor_thread_failed", new MethodReference(0, registeredBinding, ServiceHolder.class, "requestStopSelf", "requestStopSelf()V", 0, 0, 2), new MethodReference(0, registeredBinding, ServiceHolder.class, "requestStopForeground", "requestStopForeground()V", 0, 0, 3));
            case 7:
                StopWork stopWork = (StopWork) this.payload;
                synchronized (ForegroundStopCoordinator.lock) {
                    // The attempt is current only if it is the coordinator's in-flight attempt and
                    // the ledger's current attempt, the ledger is owned by the attempt's identity,
                    // and its session is active and not destroyed.
                    if (Intrinsics.areEqual(ForegroundStopCoordinator.inFlightAttempt, stopWork.attempt)) {
                        ServiceSession serviceSession = ForegroundStopCoordinator.ledger;
                        PhysicalStopAttempt physicalStopAttempt = stopWork.attempt;
                        Intrinsics.checkNotNullParameter(physicalStopAttempt, "attempt");
                        if (!Intrinsics.areEqual(serviceSession.currentAttempt, physicalStopAttempt) || !Intrinsics.areEqual(serviceSession.owner, physicalStopAttempt.identity) || !serviceSession.isActive() || serviceSession.destroyed) {
                            i = 0;
                        }
                    } else {
                        i = 0;
                    }
                }
                if (i == 0) {
                    // A stale attempt makes no stop calls and reports no outcome.
                    stopExecutionReport = new StopExecutionReport(null, false, 4);
                } else {
                    ServiceHolder driverBinding = stopWork.driver;
                    // Without a driver, both calls are recorded as failed with the same
                    // IllegalStateException.
                    if (driverBinding == null) {
                        IllegalStateException illegalStateException = new IllegalStateException("physical driver missing");
                        ThrownResult thrownResult = new ThrownResult(illegalStateException);
                        foregroundActiveOrRetryStopOutcome = new ForegroundActiveOrRetryStopOutcome(thrownResult, thrownResult);
                    } else {
                        ForegroundStopCoordinator stopCoordinator = ForegroundStopCoordinator.INSTANCE;
                        PhysicalStopAttempt physicalStopAttempt2 = stopWork.attempt;
                        // The stop calls are made after the coordinator lock is released, with the
                        // attempt's identity, reason and order.
                        foregroundActiveOrRetryStopOutcome = ForegroundStopCoordinator.createStopCall(physicalStopAttempt2.identity, physicalStopAttempt2.reason, physicalStopAttempt2.order, new MethodReference(0, driverBinding, ServiceHolder.class, "requestStopSelf", "requestStopSelf()V", 0, 0, 0), new MethodReference(0, driverBinding, ServiceHolder.class, "requestStopForeground", "requestStopForeground()V", 0, 0, 1));
                    }
                    ForegroundStopCoordinator outcomeCoordinator = ForegroundStopCoordinator.INSTANCE;
                    // The outcome is recorded against the attempt, and whether it was recorded
                    // goes into the report.
                    boolean recorded = ForegroundStopCoordinator.recordStopResult(stopWork.attempt, foregroundActiveOrRetryStopOutcome.stopSelfCall, foregroundActiveOrRetryStopOutcome.stopForegroundCall);
                    stopExecutionReport = new StopExecutionReport(foregroundActiveOrRetryStopOutcome, recorded, 8);
                }
                return stopExecutionReport;
            default:
                XhtDownloadForegroundService xhtDownloadForegroundService = (XhtDownloadForegroundService) this.payload;
                AtomicLong atomicLong = XhtDownloadForegroundService.sequence;
                // The notification is built first and then passed to enterForeground.
                xhtDownloadForegroundService.enterForeground(xhtDownloadForegroundService.buildNotification());
                return Unit.INSTANCE;
        }
    }
}
