/*
 * Packs one deferred action into a Runnable. The kind chosen at construction picks a case in run,
 * and that case casts target and argument to the types it expects. Cases cover Flutter replies,
 * foreground open and timeout handling, database worker scheduling, and media player tasks:
 * network type, wake and Wi-Fi locks, playback info, metrics, HLS playlist loads and audio
 * routing. Some cases chain into others: 4 posts 5, 12 and 14 start threads running 13 and 15, and
 * 28 posts 27. Any kind without its own case falls to the picture-in-picture default.
 */
package app.foreground;

import app.analytics.AudioFocusChangeHandler;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.analytics.MediaMetricsListener;
import androidx.media3.common.audio.AudioManagerCompat;
import androidx.media3.exoplayer.hls.HlsMediaPeriod;
import io.flutter.plugin.common.MethodChannel.Result;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import androidx.media3.common.util.WakeLockManager.WakeLockManagerInternal;
import app.journal.AnimatedValue;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Timeline;
import androidx.media3.common.Timeline.Period;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import app.pip.PipController;
import app.pip.PipStateRunnable;
import app.pip.ServiceThreadRunner;
import app.pip.WorkQueue;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayerImplInternal.PlaybackInfoUpdate;
import androidx.media3.exoplayer.PlaybackInfo;
import androidx.media3.exoplayer.ExoPlayerImpl.ComponentListener;
import androidx.media3.exoplayer.PlaylistTimeline;
import androidx.media3.exoplayer.audio.AudioRendererEventListener.EventDispatcher;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlayerImpl.MediaSourceHolderSnapshot;
import com.google.common.base.Function;
import androidx.media3.common.util.Util;
import androidx.media3.common.util.NetworkTypeObserver.Api31.DisplayInfoCallback;
import androidx.media3.common.util.WakeLockManager;
import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.common.util.SystemHandlerWrapper;
import androidx.media3.common.util.ConditionVariable;
import app.player.util.StateDispatch;
import androidx.media3.common.util.BackgroundThreadStateHandler;
import androidx.media3.exoplayer.hls.HlsSampleStreamWrapper;
import androidx.media3.exoplayer.hls.HlsMediaChunk;
import androidx.media3.exoplayer.hls.HlsMediaPeriod.SampleStreamWrapperCallback;
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistTracker.MediaPlaylistBundle;
import app.sequence.ActionLambda;
import app.sequence.SequenceSeedAction;
import androidx.media3.exoplayer.audio.AudioTrackAudioOutput.OnRoutingChangedListenerApi24;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.WifiLockManager;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioCapabilitiesReceiver;
import androidx.media3.exoplayer.audio.AudioTrackAudioOutputProvider;
import com.tekartik.sqflite.DatabaseWorker;
import com.tekartik.sqflite.DatabaseWorkerPoolImpl;
import com.tekartik.sqflite.DatabaseTask;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRouting;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the case in run, and with it the types that target and argument must have.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * Target and argument are stored without checks. A mismatch with kind only surfaces as a
     * ClassCastException when run executes.
     */
    public DispatchRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Always builds a kind-25 task, which stores the given format on the player and reports it to
     * the analytics collector.
     */
    public DispatchRunnable(EventDispatcher exoPlayerImpl, Format audioAttributes,
                            DecoderReuseEvaluation unusedEvents) {
        this.kind = 25;
        this.target = exoPlayerImpl;
        this.argument = audioAttributes;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Kind 0 completes a Flutter method call successfully, with argument as the reply
                // value.
                final Result completer = (Result) this.target;
                completer.success(this.argument);

                return;
            }
            case 1: {
                final Result completer = (Result) this.target;
                final Throwable error = (Throwable) this.argument;
                // Falls back to the throwable's toString when it has no message, so the detail
                // sent under DLNA_CLING_FAILED is never null.
                final String message = error.getMessage();
                completer.error(
                        "DLNA_CLING_FAILED",
                        message != null ? message : error.toString(),
                        null
                );

                return;
            }
            case 2: {
                final PendingDestroy pending = (PendingDestroy) this.target;
                final String reason = (String) this.argument;

                // Only the destroy that is still current proceeds. If another PendingDestroy has
                // replaced it, or none is pending, this task does nothing.
                if (EngineManager.pendingDestroy != pending) {
                    return;
                }
                // The delayed runnable has fired, so its reference is dropped before the idle
                // stage is set up.
                pending.runnable = null;
                String trace = "destroy:" + reason;
                // The remaining work is deferred to this thread's next idle moment, with a trace
                // built from reason. For example, reason timeout gives destroy:timeout.
                pending.idleHandler = new IdleCallback(
                        pending,
                        trace,
                        new SequenceSeedAction(2, pending)
                );
                // Looper.myQueue needs the running thread to have a Looper, so this case must run
                // on a looper thread.
                Looper.myQueue().addIdleHandler(pending.idleHandler);

                return;
            }
            case 3: {
                final TimeoutEvent val = (TimeoutEvent) this.target;
                final List taskIds = (List) this.argument;
                final ForegroundSession timeoutGate = ForegroundTimeoutTracker.timeoutGate;
                // timeoutGate is late-initialized, so reading it before setup throws rather than
                // carrying on with null.
                if (timeoutGate == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                    throw null;
                }
                final TimeoutEvent current = timeoutGate.snapshot().pendingEvent;
                // CollectionsKt.toList snapshots the task ids, so later changes to taskIds are not
                // seen.
                final TimeoutEvent updated = TimeoutEvent.withTaskIds(val, CollectionsKt.toList(taskIds));
                // The close is written only if the gate's pending event still matches on both
                // eventId and generation. Otherwise nothing is written.
                if (current == null
                        || current.eventId != val.eventId
                        || current.generation != val.generation) {
                    return;
                }
                final AnimatedValue journal = ForegroundTimeoutTracker.journal;
                if (journal == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("journal");
                    throw null;
                }
                journal.writeCloseEvent(updated, true);

                return;
            }
            case 4: {
                final GenerationAction action = (GenerationAction) this.target;
                final ActionLambda request = (ActionLambda)this.argument;

                // Runs the generation-checked open on the executor thread. A null result is
                // answered as stale_owner through kind 5 on the main handler, using the gate's
                // snapshot at that moment.
                final ForegroundOpenResult result = (ForegroundOpenResult) action.invoke(new ServiceFactory(5));
                if (result == null) {
                    ForegroundSession timeoutGate = ForegroundTimeoutTracker.timeoutGate;
                    if (timeoutGate == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                        throw null;
                    }
                    final GateSnapshot snapshot = timeoutGate.snapshot();
                    // Posting kind 5 makes the request callback run on
                    // ForegroundTimeoutTracker.mainHandler rather than on the executor.
                    ForegroundTimeoutTracker.mainHandler.post(new DispatchRunnable(5, request, snapshot));
                    return;
                }
                // Only an accepted result whose reason is opened is persisted. Every other result
                // goes straight back to the request with flag 0.
                if (result.accepted && result.reason.equals("opened")) {
                    final AnimatedValue journal = ForegroundTimeoutTracker.journal;

                    if (journal == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("journal");
                        throw null;
                    }
                    // Persists the opened generation together with highestGeneration. On success
                    // the result is forwarded with flag 1.
                    if (journal.writeStoppedOpen(result.generation, ForegroundTimeoutTracker.highestGeneration)) {
                        ForegroundTimeoutTracker.mainHandler.post(
                                new ConsumerRunnable(request, result, 1)
                        );
                    } else {
                        final ForegroundSession timeoutGate = ForegroundTimeoutTracker.timeoutGate;
                        if (timeoutGate == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                            throw null;
                        }
                        // When the journal write fails, a close is started with reason
                        // journal_write_failed instead of keeping the open.
                        final TimeoutEvent unpersistedEvent = timeoutGate.beginClose("journal_write_failed");
                        // Keeps highestGeneration from going down. With highestGeneration 7 and
                        // event id 9 it becomes 9, while 12 and 9 keep 12.
                        ForegroundTimeoutTracker.highestGeneration =
                                Math.max(
                                        ForegroundTimeoutTracker.highestGeneration,
                                        unpersistedEvent.eventId
                                );
                        final AnimatedValue journal2 = ForegroundTimeoutTracker.journal;
                        if (journal2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("journal");
                            throw null;
                        }
                        // The close event is written first, then the gate is re-armed for that
                        // event id with no task ids.
                        journal2.writeCloseEvent(unpersistedEvent, true);
                        final ForegroundSession session = ForegroundTimeoutTracker.timeoutGate;
                        if (session == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                            throw null;
                        }
                        final TimeoutEvent report =
                                session.rearm(unpersistedEvent.eventId, EmptyList.INSTANCE);
                        // The request is answered with both the close event and the rearm report,
                        // and the report may be null.
                        ForegroundTimeoutTracker.mainHandler.post(
                                new DispatchTask4(request, unpersistedEvent, report, 1)
                        );
                        // A null report from rearm is also logged as open_journal_failed.
                        if (report == null) {
                            ForegroundTimeoutTracker tracker = ForegroundTimeoutTracker.instance;
                            ForegroundTimeoutTracker.logEvent(unpersistedEvent, "open_journal_failed");
                        }
                    }
                } else {
                    if (result.reason.equals("physical_destroy_pending")) {
                        int level = LogUtil.DEFAULT_LEVEL;
                        Intrinsics.checkNotNullParameter("generation=" + result.generation, "details");
                    }
                    // Refused or non-opened results, including physical_destroy_pending, are
                    // forwarded unchanged with flag 0.
                    ForegroundTimeoutTracker.mainHandler.post(
                            new ConsumerRunnable(request, result, 0)
                    );
                }

                return;
            }
            case 5: {
                final ActionLambda request = (ActionLambda) this.target;
                final GateSnapshot snapshot = (GateSnapshot) this.argument;

                // Runs on the main handler and always reports a refusal with reason stale_owner
                // and the generation captured in the snapshot.
                request.invoke(
                        new ForegroundOpenResult(
                                snapshot.generation,
                                "stale_owner",
                                false
                        )
                );

                return;
            }
            case 6: {
                final DatabaseWorker worker = (DatabaseWorker) this.target;
                final DatabaseTask nextTask = (DatabaseTask) this.argument;

                worker.getClass();
                // The task body runs first. lastTask is set only after it returns, so a throwing
                // task leaves lastTask as it was and skips onIdle.
                nextTask.runnable.run();

                worker.lastTask = nextTask;

                // lastTask is already updated when onIdle runs, so whatever it triggers can
                // inspect the finished task.
                worker.onIdle.run();

                return;
            }
            case 7: {
                final DatabaseWorkerPoolImpl workerManager = (DatabaseWorkerPoolImpl) this.target;
                final DatabaseWorker activeWorker = (DatabaseWorker) this.argument;
                // All set changes, map removal and reposting happen under the pool's monitor, so
                // they are never seen half done by other holders of that lock.
                synchronized (workerManager) {
                    // The idle set is copied before the finished worker joins it. The finished
                    // worker is therefore offered a task first, and each previously idle worker
                    // after it.
                    HashSet set = new HashSet((HashSet) workerManager.idleWorkers);

                    ((HashSet) workerManager.busyWorkers).remove(activeWorker);
                    ((HashSet) workerManager.idleWorkers).add(activeWorker);

                    boolean delete;

                    DatabaseTask task = activeWorker.lastTask;

                    // A worker whose last task is still in a transaction keeps its
                    // onlyEligibleWorkers entry. Otherwise a last task with a database id has that
                    // entry removed.
                    if (task != null && task.isInTransaction()) {
                        delete = false;
                    } else {
                        DatabaseTask handler = activeWorker.lastTask;
                        delete = handler != null && handler.getDatabaseId() != null;
                    }

                    if (delete) {
                        HashMap hashMap = (HashMap) workerManager.onlyEligibleWorkers;
                        DatabaseTask handler = activeWorker.lastTask;

                        // The null branch is not reached, because delete already required a
                        // non-null task with a database id.
                        hashMap.remove(handler == null ? null : handler.getDatabaseId());
                    }

                    workerManager.tryPostingTaskToWorker(activeWorker);

                    Iterator it = set.iterator();

                    while (it.hasNext()) {
                        workerManager.tryPostingTaskToWorker((DatabaseWorker) it.next());
                    }
                }

                return;
            }
            case 8: {
                final Context context = (Context) this.target;
                final ConditionVariable callback = (ConditionVariable) this.argument;

                // Stores the system audio service in the shared AudioManagerCompat field before
                // signalling.
                AudioManagerCompat.audioManager = (AudioManager) context.getSystemService("audio");

                // Opening the condition variable releases any thread blocked on it, and that
                // thread can then read the field set just above.
                callback.open();

                return;
            }
            case 9: {
                final BackgroundThreadStateHandler holder = (BackgroundThreadStateHandler) this.target;
                final Function updateFunction = (Function) this.argument;
                // The update function maps the old background state to the new one, which is
                // stored before anything is dispatched.
                Object newProcessorInfo = holder.backgroundState = updateFunction.apply(holder.backgroundState);

                final StateDispatch task = new StateDispatch(holder, newProcessorInfo, 1);

                final SystemHandlerWrapper handler = (SystemHandlerWrapper) holder.foregroundHandler;

                // Posting is skipped once the foreground looper's thread has ended. The new state
                // is still stored but is not delivered.
                if (handler.handler.getLooper().getThread().isAlive()) {
                    handler.post(task);
                }

                return;
            }
            case 10: {
                final NetworkTypeObserver owner = (NetworkTypeObserver) this.target;
                final Context context = (Context) this.argument;

                IntentFilter filter = new IntentFilter();

                // Listens for connectivity change broadcasts, each delivered to a ReceiverDispatch
                // of kind 2 bound to the observer.
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

                ReceiverDispatch receiver = new ReceiverDispatch(2, owner);

                context.registerReceiver(receiver, filter);

                return;
            }
            case 11: {
                final ReceiverDispatch receiver = (ReceiverDispatch) this.target;
                final Context context = (Context) this.argument;
                final NetworkTypeObserver owner = (NetworkTypeObserver) receiver.owner;

                ConnectivityManager manager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                // Maps the active network to the tracker's type code; 0 when it cannot be read.
                int type = 0;
                // If ConnectivityManager is missing or getActiveNetworkInfo throws
                // SecurityException, queried stays false and the code stays 0.
                NetworkInfo info = null;
                boolean queried = false;

                if (manager != null) {
                    try {
                        info = manager.getActiveNetworkInfo();
                        queried = true;
                    } catch (SecurityException e) {
                        queried = false;
                    }
                }
                if (queried) {
                    // A query that finds no active network, or a disconnected one, gives code 1.
                    if (info == null || !info.isConnected()) {
                        type = 1;
                    } else {
                        int networkType = info.getType();

                        // Android network types 1, 6 and 9 give codes 2, 5 and 7. Types other than
                        // 0, 4 and 5 give 8, and those three are resolved by subtype below.
                        if (networkType == 1) {
                            type = 2;
                        } else if (networkType == 6) {
                            type = 5;
                        } else if (networkType == 9) {
                            type = 7;
                        } else if (networkType != 0 && networkType != 4 && networkType != 5) {
                            type = 8;
                        } else {
                            // For example, subtype 13 gives 5, subtype 1 gives 3, and an unlisted
                            // subtype such as 16 gives 6.
                            switch (info.getSubtype()) {
                                case 1:
                                case 2:
                                    type = 3;
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 14:
                                case 15:
                                case 17:
                                    type = 4;
                                    break;
                                case 13:
                                    type = 5;
                                    break;
                                case 18:
                                    type = 2;
                                    break;
                                case 20:
                                    // Subtype 20 gives 9 only on API 29 and above; older devices
                                    // get 0.
                                    type = Build.VERSION.SDK_INT >= 29 ? 9 : 0;
                                    break;
                                default:
                                    type = 6;
                                    break;
                            }
                        }
                    }
                }

                // On API 31 and above, code 5 is not reported here when the probe succeeds.
                // Instead a DisplayInfoCallback on the background executor is registered and then
                // unregistered immediately.
                if (Build.VERSION.SDK_INT >= 31 && type == 5) {
                    try {
                        TelephonyManager telMgr =
                                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                        telMgr.getClass();

                        DisplayInfoCallback telephonyCb = new DisplayInfoCallback(owner);

                        telMgr.registerTelephonyCallback(owner.backgroundExecutor, telephonyCb);
                        telMgr.unregisterTelephonyCallback(telephonyCb);
                    } catch (RuntimeException e) {
                        // If that registration throws a RuntimeException, code 5 is reported as
                        // is.
                        owner.updateNetworkType(5);
                    }
                } else {
                    // Every other case reports the derived code directly, including 0 when nothing
                    // could be read.
                    owner.updateNetworkType(type);
                }

                return;
            }
            case 12: {
                final WakeLockManager holder = (WakeLockManager) this.target;
                final AtomicBoolean disabledFlag = (AtomicBoolean) this.argument;
                WakeLockManagerInternal manager = ((WakeLockManagerInternal) holder.wakeLockManagerInternal);

                manager.getClass();

                // Only a set flag spawns the release thread; a cleared flag makes this a no-op.
                if (disabledFlag.get()) {
                    // The release runs as kind 13 on a new thread named ExoPlayer:WakeLockManager,
                    // off the caller's thread.
                    Thread t = new Thread(
                            new DispatchRunnable(13, manager, disabledFlag),
                            "ExoPlayer:WakeLockManager"
                    );

                    t.start();
                }

                return;
            }
            case 13: {
                final WakeLockManagerInternal manager = (WakeLockManagerInternal) this.target;
                final AtomicBoolean disabledFlag = (AtomicBoolean) this.argument;

                synchronized (manager) {
                    // The flag is checked again under the manager's monitor, so a flag cleared
                    // between scheduling and running prevents the release.
                    if (disabledFlag.get()) {
                        PowerManager.WakeLock lock = (PowerManager.WakeLock) manager.wakeLock;

                        // A missing wake lock is skipped.
                        if (lock != null) {
                            lock.release();
                        }
                    }
                }

                return;
            }
            case 14: {
                final WifiLockManager holder = (WifiLockManager) this.target;
                final AtomicBoolean disabledFlag = (AtomicBoolean) this.argument;
                WifiLockManager.WifiLockManagerInternal manager = ((WifiLockManager.WifiLockManagerInternal) holder.wifiLockManagerInternal);

                manager.getClass();

                // Same pattern as kinds 12 and 13, but for the Wi-Fi lock, on a thread named
                // ExoPlayer:WifiLockManager.
                if (disabledFlag.get()) {
                    Thread t = new Thread(
                            new DispatchRunnable(15, manager, disabledFlag),
                            "ExoPlayer:WifiLockManager"
                    );

                    t.start();
                }

                return;
            }
            case 15: {
                final WifiLockManager.WifiLockManagerInternal manager = (WifiLockManager.WifiLockManagerInternal) this.target;
                final AtomicBoolean disabledFlag = (AtomicBoolean) this.argument;

                synchronized (manager) {
                    // Checked again under the manager's monitor before the Wi-Fi lock, if there is
                    // one, is released.
                    if (disabledFlag.get()) {
                        WifiManager.WifiLock lock = (WifiManager.WifiLock) manager.wifiLock;

                        if (lock != null) {
                            lock.release();
                        }
                    }
                }

                return;
            }
            case 16: {
                final ExoPlayerImpl exoPlayerImpl = (ExoPlayerImpl) this.target;
                final PlaybackInfoUpdate event = (PlaybackInfoUpdate) this.argument;

                // Each update acknowledges some pending operations, and the counter must reach 0
                // before the update is applied. For example, 3 pending and 2 acknowledged leave 1,
                // so only a discontinuity is recorded and the playback info is not applied.
                exoPlayerImpl.pendingOperationAcks -= event.operationAcks;
                int newPendingDeviceCounter = exoPlayerImpl.pendingOperationAcks;
                int newPendingPlayWhenReadyCounter = exoPlayerImpl.pendingDiscontinuityReason;

                // A discontinuity in a held-back update is remembered, with the latest reason
                // kept, until an update with no acks left applies it.
                if (event.positionDiscontinuity) {
                    newPendingPlayWhenReadyCounter = event.discontinuityReason;
                    exoPlayerImpl.pendingDiscontinuityReason = newPendingPlayWhenReadyCounter;
                    exoPlayerImpl.pendingDiscontinuity = true;
                }
                if (newPendingDeviceCounter == 0) {
                    Timeline newTimeline = ((PlaybackInfo) event.playbackInfo).timeline;

                    // When the timeline turns empty, the masking position is reset to 0 and the
                    // window index to -1.
                    if (!exoPlayerImpl.playbackInfo.timeline.isEmpty() && newTimeline.isEmpty()) {
                        exoPlayerImpl.maskingWindowPositionMs = 0;
                        exoPlayerImpl.maskingWindowIndex = -1;
                    }
                    if (!newTimeline.isEmpty()) {
                        List timelines = Arrays.asList(((PlaylistTimeline) newTimeline).timelines);

                        // Each child timeline updates the media source snapshot at the same index.
                        // This needs equal counts, otherwise checkState throws.
                        Assertions.checkState(timelines.size() == exoPlayerImpl.mediaSourceHolderSnapshots.size());
                        for (int i3 = 0; i3 < timelines.size(); i3++) {
                            MediaSourceHolderSnapshot oldMediaSourceHolder = (MediaSourceHolderSnapshot) exoPlayerImpl.mediaSourceHolderSnapshots.get(i3);

                            oldMediaSourceHolder.timeline = (Timeline) timelines.get(i3);
                        }
                    }

                    // Long.MIN_VALUE + 1 is kept as the start position when no position change is
                    // reported.
                    long discontinuityWindowStartPositionUs = -9223372036854775807L;
                    boolean oldMaskingWindowPositionChange = false;
                    int discontinuityWindowIndex = -1;

                    if (exoPlayerImpl.pendingDiscontinuity) {
                        boolean bothTimelinesAreEmpty =
                                ((PlaybackInfo) event.playbackInfo).timeline.isEmpty()
                                        && exoPlayerImpl.playbackInfo.timeline.isEmpty();
                        boolean mediaPeriodIdEquals =
                                ((PlaybackInfo) event.playbackInfo).periodId.equals(exoPlayerImpl.playbackInfo.periodId);
                        boolean positionEquals =
                                ((PlaybackInfo) event.playbackInfo).discontinuityStartPositionUs == exoPlayerImpl.playbackInfo.positionUs;

                        // A position change is reported only if the timelines are not both empty
                        // and either the period id or the position differs.
                        oldMaskingWindowPositionChange =
                                !bothTimelinesAreEmpty && (!mediaPeriodIdEquals || !positionEquals);
                        if (oldMaskingWindowPositionChange) {
                            discontinuityWindowIndex = exoPlayerImpl.getCurrentWindowIndexInternal(exoPlayerImpl.playbackInfo);

                            if (!newTimeline.isEmpty() && !((PlaybackInfo) event.playbackInfo).periodId.isAd()) {
                                PlaybackInfo newPlaybackInfo = (PlaybackInfo) event.playbackInfo;
                                Object mediaPeriodUid = newPlaybackInfo.periodId.periodUid;
                                Period window = exoPlayerImpl.period;

                                newTimeline.getPeriodByUid(mediaPeriodUid, window);
                                // Converts the period-relative start to a window position. A start
                                // of 2,000,000 us in a period 500,000 us into its window gives
                                // 2,500,000 us. Ads and empty timelines keep the raw start.
                                discontinuityWindowStartPositionUs = newPlaybackInfo.discontinuityStartPositionUs + window.positionInWindowUs;
                            } else {
                                discontinuityWindowStartPositionUs = ((PlaybackInfo) event.playbackInfo).discontinuityStartPositionUs;
                            }
                        }
                    }

                    // Cleared before updatePlaybackInfo, so the next batch starts without a stale
                    // flag.
                    exoPlayerImpl.pendingDiscontinuity = false;
                    exoPlayerImpl.updatePlaybackInfo(
                            (PlaybackInfo) event.playbackInfo,
                            1,
                            oldMaskingWindowPositionChange,
                            newPendingPlayWhenReadyCounter,
                            discontinuityWindowStartPositionUs,
                            discontinuityWindowIndex
                    );
                }

                return;
            }
            case 17: {
                final MediaMetricsListener listenerAdapter = (MediaMetricsListener) this.target;
                final TrackChangeEvent event = (TrackChangeEvent) this.argument;

                // Kinds 17 to 21 each forward one prebuilt media metrics event to the listener's
                // playback session; this one reports a track change.
                listenerAdapter.playbackSession.reportTrackChangeEvent(event);

                return;
            }
            case 18: {
                final MediaMetricsListener listenerAdapter = (MediaMetricsListener) this.target;
                final NetworkEvent event = (NetworkEvent) this.argument;

                listenerAdapter.playbackSession.reportNetworkEvent(event);

                return;
            }
            case 19: {
                final MediaMetricsListener listenerAdapter = (MediaMetricsListener) this.target;
                final PlaybackErrorEvent event = (PlaybackErrorEvent) this.argument;

                listenerAdapter.playbackSession.reportPlaybackErrorEvent(event);

                return;
            }
            case 20: {
                final MediaMetricsListener listenerAdapter = (MediaMetricsListener) this.target;
                final PlaybackMetrics event = (PlaybackMetrics) this.argument;

                listenerAdapter.playbackSession.reportPlaybackMetrics(event);

                return;
            }
            case 21: {
                final MediaMetricsListener listenerAdapter = (MediaMetricsListener) this.target;
                final PlaybackStateEvent event = (PlaybackStateEvent) this.argument;

                listenerAdapter.playbackSession.reportPlaybackStateEvent(event);

                return;
            }
            case 22: {
                final HlsSampleStreamWrapper owner = (HlsSampleStreamWrapper) this.target;
                final HlsMediaChunk requestToCancel = (HlsMediaChunk) this.argument;

                SampleStreamWrapperCallback attachmentCache = owner.callback;

                Uri cacheKey = requestToCancel.playlistUrl;

                // Finds the playlist bundle by the chunk's playlist URL. The result is used
                // without a null check, so a bundle must exist for that URL.
                MediaPlaylistBundle itemToCancel =
                        (MediaPlaylistBundle) ((HlsMediaPeriod) attachmentCache.mediaPeriod).playlistTracker.playlistBundles.get(cacheKey);

                itemToCancel.loadPlaylist(true);

                return;
            }
            case 23: {
                final MediaPlaylistBundle loadingTask = (MediaPlaylistBundle) this.target;
                final Uri cacheKey = (Uri) this.argument;

                // loadPending is cleared before loading, so a later request can schedule a new
                // load.
                loadingTask.loadPending = false;
                loadingTask.loadPlaylistImmediately(cacheKey);

                return;
            }
            case 24: {
                final EventDispatcher playbackBuffer =
                        (EventDispatcher) this.target;

                // Empty block: only synchronizes with writers of the stats.
                synchronized ((DecoderCounters) this.argument) {}

                ComponentListener tracker = (ComponentListener) playbackBuffer.listener;

                String tag = Util.DEVICE_DEBUG_INFO;

                ExoPlayerImpl exoPlayerImpl = tracker.player;

                DefaultAnalyticsCollector dispatcher = exoPlayerImpl.analyticsCollector;

                // Sends analytics event 1013 stamped with the playing period's event time, then
                // clears the stored audio format.
                dispatcher.sendEvent(
                        dispatcher.generatePlayingMediaPeriodEventTime(),
                        1013,
                        new AudioFocusChangeHandler(15)
                );

                exoPlayerImpl.audioFormat = null;

                return;
            }
            case 25: {
                final EventDispatcher playbackBuffer =
                        (EventDispatcher) this.target;
                final Format format = (Format) this.argument;

                String tag = Util.DEVICE_DEBUG_INFO;

                ComponentListener tracker = (ComponentListener) playbackBuffer.listener;
                ExoPlayerImpl exoPlayerImpl = tracker.player;

                // The format is stored on the player before analytics event 1009 is sent, stamped
                // with the reading period's event time.
                exoPlayerImpl.audioFormat = format;

                DefaultAnalyticsCollector dispatcher = exoPlayerImpl.analyticsCollector;
                AudioFocusChangeHandler action = new AudioFocusChangeHandler(20);

                dispatcher.sendEvent(dispatcher.generateReadingMediaPeriodEventTime(), 1009, action);

                return;
            }
            case 26: {
                final EventDispatcher playbackBuffer =
                        (EventDispatcher) this.target;
                final DecoderCounters counters = (DecoderCounters) this.argument;

                String tag = Util.DEVICE_DEBUG_INFO;

                ComponentListener tracker = (ComponentListener) playbackBuffer.listener;
                ExoPlayerImpl exoPlayerImpl = tracker.player;

                // Passes the decoder counters on to the player's analytics collector.
                exoPlayerImpl.analyticsCollector.onAudioEnabled(counters);

                return;
            }
            case 27: {
                final OnRoutingChangedListenerApi24 manager = (OnRoutingChangedListenerApi24) this.target;
                final AudioDeviceInfo preferredDevice = (AudioDeviceInfo) this.argument;

                AudioRouting.OnRoutingChangedListener audioTrack =
                        (AudioRouting.OnRoutingChangedListener) manager.listener;

                // Nothing happens once the routing listener has been cleared.
                if (audioTrack != null) {
                    AudioTrackAudioOutputProvider.CapabilityChangeListener manager0 = (AudioTrackAudioOutputProvider.CapabilityChangeListener) manager.capabilityChangeListener;

                    AudioTrackAudioOutputProvider impl = (AudioTrackAudioOutputProvider) manager0.provider;
                    AudioCapabilitiesReceiver listener = impl.audioCapabilitiesReceiver;

                    // Capabilities are recomputed only when the routed device differs from the
                    // stored one; reporting the current device again does nothing.
                    if (listener != null && !preferredDevice.equals(listener.routedDevice)) {
                        listener.routedDevice = preferredDevice;
                        listener.onNewAudioCapabilities(AudioCapabilities.getCapabilitiesInternal(
                                (Context) listener.context,
                                (AudioAttributes) listener.audioAttributes,
                                preferredDevice
                        ));
                    }
                }

                return;
            }
            case 28: {
                final OnRoutingChangedListenerApi24 manager = (OnRoutingChangedListenerApi24) this.target;
                final AudioRouting audioRouting = (AudioRouting) this.argument;

                AudioDeviceInfo routedDevice = audioRouting.getRoutedDevice();

                // A null routed device is ignored. Otherwise the device is handed to the playback
                // thread as kind 27.
                if (routedDevice != null) {
                    Handler handler = (Handler) manager.playbackThreadHandler;

                    handler.post(new DispatchRunnable(27, manager, routedDevice));
                }

                return;
            }
            default: {
                // Every kind not matched above lands here, so its target must be a PipController
                // and its argument a PipStateRunnable.
                final PipController permitHolder = (PipController) this.target;
                final PipStateRunnable pipStateChangingTask = (PipStateRunnable) this.argument;

                ServiceThreadRunner serviceThreadRunner = (ServiceThreadRunner) permitHolder.runner;

                // Makes sure the service thread is started before the queue is touched.
                serviceThreadRunner.ensureStarted();

                WorkQueue workQueue = (WorkQueue) permitHolder.workQueue;

                // drain is called and the PiP task then runs, both while workQueue.lock is held.
                synchronized (workQueue.lock) {
                    workQueue.drain();

                    pipStateChangingTask.run();
                }

                return;
            }
        }
    }
}
