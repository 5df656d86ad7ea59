package app.foreground;

import app.analytics.AudioFocusChangeHandler;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import app.analytics.MetricsListener;
import app.audio.AudioServices;
import app.callback.CallbackHolder;
import io.flutter.plugin.common.MethodChannel.Result;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import app.flow.FlowOperator;
import app.journal.AnimatedValue;
import app.media.AudioAttrs;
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
import app.player.StateUpdate;
import androidx.media3.common.util.Util;
import app.player.util.DisplayInfoCallback;
import app.player.util.LockOwner;
import app.player.util.NetworkTypeTracker;
import app.player.util.PlayerHandler;
import app.player.util.ReadySignal;
import app.player.util.StateDispatch;
import app.player.util.StateHolder;
import app.playlist.PlaylistOwner;
import app.playlist.PlaylistRequest;
import app.playlist.PlaylistTracker;
import app.playlist.load.PlaylistBundle;
import app.sequence.ActionLambda;
import app.sequence.SequenceSeedAction;
import app.subtitle.decode.SubtitleDecoder;
import androidx.media3.common.util.Assertions;
import app.work.DatabaseHandle;
import app.work.Worker;
import app.work.WorkerManager;
import app.work.WorkerTask;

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

/**
 * Runs one of several actions chosen by kind. The types of target and argument depend on kind. Any
 * kind not listed below, including a negative one, runs the default branch, which needs a
 * PipController and a PipStateRunnable.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DispatchRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Always builds kind 25. The third argument is not stored.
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
                final Result completer = (Result) this.target;
                completer.success(this.argument);

                return;
            }
            case 1: {
                final Result completer = (Result) this.target;
                final Throwable error = (Throwable) this.argument;
                // Falls back to toString() when the throwable has no message, so the error report
                // always carries some text.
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

                // A newer PendingDestroy has replaced this one, so this late request is dropped.
                if (EngineManager.pendingDestroy != pending) {
                    return;
                }
                // The pending action is cleared before the idle callback is set, so the two never
                // coexist on the current request.
                pending.runnable = null;
                String trace = "destroy:" + reason;
                pending.idleHandler = new IdleCallback(
                        pending,
                        trace,
                        new SequenceSeedAction(2, pending)
                );
                // The destroy is deferred until this thread's message queue goes idle. This must
                // run on a thread that has a Looper.
                Looper.myQueue().addIdleHandler(pending.idleHandler);

                return;
            }
            case 3: {
                final TimeoutEvent val = (TimeoutEvent) this.target;
                final List taskIds = (List) this.argument;
                final ForegroundSession timeoutGate = ForegroundTimeoutTracker.timeoutGate;
                if (timeoutGate == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                    throw null;
                }
                final TimeoutEvent current = timeoutGate.snapshot().pendingEvent;
                // The task id list is copied, so later changes to the caller's list don't reach
                // the journal.
                final TimeoutEvent updated = TimeoutEvent.withTaskIds(val, CollectionsKt.toList(taskIds));
                // Writes only when the gate still holds the same event id and generation. Results
                // for an event that was replaced or cleared are ignored.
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

                // A null result means this generation no longer owns the gate.
                final ForegroundOpenResult result = (ForegroundOpenResult) action.invoke(new ServiceFactory(5));
                // Reports "stale_owner" on the main handler (kind 5), using the generation in the
                // current gate snapshot.
                if (result == null) {
                    ForegroundSession timeoutGate = ForegroundTimeoutTracker.timeoutGate;
                    if (timeoutGate == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                        throw null;
                    }
                    final GateSnapshot snapshot = timeoutGate.snapshot();
                    ForegroundTimeoutTracker.mainHandler.post(new DispatchRunnable(5, request, snapshot));
                    return;
                }
                // Only an accepted "opened" result is journaled. Every other result goes straight
                // back to the request with flag 0.
                if (result.accepted && result.reason.equals("opened")) {
                    final AnimatedValue journal = ForegroundTimeoutTracker.journal;

                    if (journal == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("journal");
                        throw null;
                    }
                    // A successful record reports the open with flag 1. Failure closes the gate
                    // instead of leaving an open that was never written.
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
                        // Closing yields an event that is not yet persisted. It is written next.
                        final TimeoutEvent unpersistedEvent = timeoutGate.beginClose("journal_write_failed");
                        // Never lowers the counter. With a highest of 7, event id 9 gives 9, while
                        // event id 5 leaves 7.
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
                        journal2.writeCloseEvent(unpersistedEvent, true);
                        final ForegroundSession session = ForegroundTimeoutTracker.timeoutGate;
                        if (session == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                            throw null;
                        }
                        // Rearms with an empty task list. The outcome, even null, is posted back
                        // with the close event.
                        final TimeoutEvent report =
                                session.rearm(unpersistedEvent.eventId, EmptyList.INSTANCE);
                        ForegroundTimeoutTracker.mainHandler.post(
                                new DispatchTask4(request, unpersistedEvent, report, 1)
                        );
                        // A null rearm outcome is also logged under "open_journal_failed".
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
                    // The "physical_destroy_pending" case adds a check on the detail text before
                    // falling through to the same report.
                    ForegroundTimeoutTracker.mainHandler.post(
                            new ConsumerRunnable(request, result, 0)
                    );
                }

                return;
            }
            case 5: {
                final ActionLambda request = (ActionLambda) this.target;
                final GateSnapshot snapshot = (GateSnapshot) this.argument;

                // Always reports a refusal (accepted false) carrying the snapshot's generation.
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
                final Worker worker = (Worker) this.target;
                final WorkerTask nextTask = (WorkerTask) this.argument;

                worker.getClass();
                // The starter runs before the task is assigned. The notifier runs after, so it
                // sees the new task.
                nextTask.starter.run();

                worker.task = nextTask;

                worker.notifier.run();

                return;
            }
            case 7: {
                final WorkerManager workerManager = (WorkerManager) this.target;
                final Worker activeWorker = (Worker) this.argument;
                synchronized (workerManager) {
                    // Copies the idle set before activeWorker joins it. Iterating the copy stays
                    // valid while dispatch runs, and activeWorker is not dispatched twice by the
                    // loop.
                    HashSet set = new HashSet((HashSet) workerManager.idle);

                    ((HashSet) workerManager.busy).remove(activeWorker);
                    ((HashSet) workerManager.idle).add(activeWorker);

                    boolean delete;

                    WorkerTask task = activeWorker.task;

                    // The key mapping is kept while the task's database handle is active.
                    // Otherwise it is removed when the task has a key.
                    if (task != null && task.journal != null && ((DatabaseHandle) task.journal.handle).isActive()) {
                        delete = false;
                    } else {
                        WorkerTask handler = activeWorker.task;
                        delete = handler != null && handler.key() != null;
                    }

                    if (delete) {
                        HashMap hashMap = (HashMap) workerManager.byKey;
                        WorkerTask handler = activeWorker.task;

                        hashMap.remove(handler == null ? null : handler.key());
                    }

                    // The freed worker is dispatched first, then the workers that were already
                    // idle.
                    workerManager.dispatch(activeWorker);

                    Iterator it = set.iterator();

                    while (it.hasNext()) {
                        workerManager.dispatch((Worker) it.next());
                    }
                }

                return;
            }
            case 8: {
                final Context context = (Context) this.target;
                final ReadySignal callback = (ReadySignal) this.argument;

                // The AudioManager is stored before signalling, so whoever waits on the signal
                // finds it set.
                AudioServices.audioManager = (AudioManager) context.getSystemService("audio");

                callback.signal();

                return;
            }
            case 9: {
                final StateHolder holder = (StateHolder) this.target;
                final StateUpdate updateFunction = (StateUpdate) this.argument;
                // The state is replaced on this thread first. Only the dispatch of the new value
                // is posted.
                Object newProcessorInfo = holder.state = updateFunction.apply(holder.state);

                final StateDispatch task = new StateDispatch(holder, newProcessorInfo, 1);

                final PlayerHandler handler = (PlayerHandler) holder.handler;

                // Skips posting once the handler's thread has ended, so no update is sent to a
                // thread that will never run it.
                if (handler.handler.getLooper().getThread().isAlive()) {
                    handler.post(task);
                }

                return;
            }
            case 10: {
                final NetworkTypeTracker owner = (NetworkTypeTracker) this.target;
                final Context context = (Context) this.argument;

                IntentFilter filter = new IntentFilter();

                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

                // The receiver keeps owner as its target. Kind 11 reads it back from there.
                ReceiverDispatch receiver = new ReceiverDispatch(2, owner);

                context.registerReceiver(receiver, filter);

                return;
            }
            case 11: {
                final ReceiverDispatch receiver = (ReceiverDispatch) this.target;
                final Context context = (Context) this.argument;
                final NetworkTypeTracker owner = (NetworkTypeTracker) receiver.owner;

                ConnectivityManager manager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                // Maps the active network to the tracker's type code; 0 when it cannot be read.
                int type = 0;
                NetworkInfo info = null;
                boolean queried = false;

                // A missing ConnectivityManager leaves the type at 0.
                if (manager != null) {
                    try {
                        info = manager.getActiveNetworkInfo();
                        queried = true;
                    } catch (SecurityException e) {
                        queried = false;
                    }
                }
                if (queried) {
                    // No active network, or one not connected, gives 1.
                    if (info == null || !info.isConnected()) {
                        type = 1;
                    } else {
                        int networkType = info.getType();

                        // Uses ConnectivityManager TYPE_* values: 1 wifi, 6 wimax, 9 ethernet. 0,
                        // 4 and 5 are mobile variants decided by subtype. Anything else gives 8.
                        if (networkType == 1) {
                            type = 2;
                        } else if (networkType == 6) {
                            type = 5;
                        } else if (networkType == 9) {
                            type = 7;
                        } else if (networkType != 0 && networkType != 4 && networkType != 5) {
                            type = 8;
                        } else {
                            // Subtypes are TelephonyManager NETWORK_TYPE_* values, for example 13
                            // LTE, 18 IWLAN and 20 NR. Unlisted subtypes give 6.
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
                                    // Subtype 20 maps to 9 only on API 29 and later, and to 0
                                    // below that.
                                    type = Build.VERSION.SDK_INT >= 29 ? 9 : 0;
                                    break;
                                default:
                                    type = 6;
                                    break;
                            }
                        }
                    }
                }

                // On API 31 and later a type of 5 is not reported here. The owner goes to
                // DisplayInfoCallback instead.
                if (Build.VERSION.SDK_INT >= 31 && type == 5) {
                    try {
                        TelephonyManager telMgr =
                                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                        telMgr.getClass();

                        DisplayInfoCallback telephonyCb = new DisplayInfoCallback(owner);

                        telMgr.registerTelephonyCallback(owner.executor, telephonyCb);
                        telMgr.unregisterTelephonyCallback(telephonyCb);
                    } catch (RuntimeException e) {
                        // If the telephony callback cannot be registered, 5 is reported directly.
                        owner.update(5);
                    }
                } else {
                    owner.update(type);
                }

                return;
            }
            case 12: {
                final LockOwner holder = (LockOwner) this.target;
                final AtomicBoolean disabledFlag = (AtomicBoolean) this.argument;
                FlowOperator manager = ((FlowOperator) holder.manager);

                manager.getClass();

                // A release thread is started only while the flag is set.
                if (disabledFlag.get()) {
                    Thread t = new Thread(
                            new DispatchRunnable(13, manager, disabledFlag),
                            "ExoPlayer:WakeLockManager"
                    );

                    t.start();
                }

                return;
            }
            case 13: {
                final FlowOperator manager = (FlowOperator) this.target;
                final AtomicBoolean disabledFlag = (AtomicBoolean) this.argument;

                synchronized (manager) {
                    // The flag is read again under the manager's lock, because it may change after
                    // the thread was started.
                    if (disabledFlag.get()) {
                        PowerManager.WakeLock lock = (PowerManager.WakeLock) manager.lock;

                        if (lock != null) {
                            lock.release();
                        }
                    }
                }

                return;
            }
            case 14: {
                final LockOwner holder = (LockOwner) this.target;
                final AtomicBoolean disabledFlag = (AtomicBoolean) this.argument;
                FlowOperator manager = ((FlowOperator) holder.manager);

                manager.getClass();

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
                final FlowOperator manager = (FlowOperator) this.target;
                final AtomicBoolean disabledFlag = (AtomicBoolean) this.argument;

                synchronized (manager) {
                    if (disabledFlag.get()) {
                        WifiManager.WifiLock lock = (WifiManager.WifiLock) manager.lock;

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

                // Applies only when no acknowledged operations remain. For example, 3 pending
                // minus 2 leaves 1 and nothing is applied; a later event acking 1 brings it to 0.
                exoPlayerImpl.pendingOperationAcks -= event.operationAcks;
                int newPendingDeviceCounter = exoPlayerImpl.pendingOperationAcks;
                int newPendingPlayWhenReadyCounter = exoPlayerImpl.pendingDiscontinuityReason;

                // The discontinuity reason is kept even while acks remain, so it survives until
                // the update is applied.
                if (event.positionDiscontinuity) {
                    newPendingPlayWhenReadyCounter = event.discontinuityReason;
                    exoPlayerImpl.pendingDiscontinuityReason = newPendingPlayWhenReadyCounter;
                    exoPlayerImpl.pendingDiscontinuity = true;
                }
                if (newPendingDeviceCounter == 0) {
                    Timeline newTimeline = ((PlaybackInfo) event.playbackInfo).timeline;

                    // When the timeline turns empty, the masked window position is reset (index
                    // -1, position 0).
                    if (!exoPlayerImpl.playbackInfo.timeline.isEmpty() && newTimeline.isEmpty()) {
                        exoPlayerImpl.maskingWindowPositionMs = 0;
                        exoPlayerImpl.maskingWindowIndex = -1;
                    }
                    if (!newTimeline.isEmpty()) {
                        List timelines = Arrays.asList(((PlaylistTimeline) newTimeline).timelines);

                        // Each new child timeline is paired by index with a source holder, so the
                        // two counts must match.
                        Assertions.checkState(timelines.size() == exoPlayerImpl.mediaSourceHolderSnapshots.size());
                        for (int i3 = 0; i3 < timelines.size(); i3++) {
                            MediaSourceHolderSnapshot oldMediaSourceHolder = (MediaSourceHolderSnapshot) exoPlayerImpl.mediaSourceHolderSnapshots.get(i3);

                            oldMediaSourceHolder.timeline = (Timeline) timelines.get(i3);
                        }
                    }

                    // Stays at Long.MIN_VALUE + 1, with index -1, unless a position change is
                    // found below.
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

                        // A change means not both timelines are empty, and either the period id or
                        // the position differs.
                        oldMaskingWindowPositionChange =
                                !bothTimelinesAreEmpty && (!mediaPeriodIdEquals || !positionEquals);
                        if (oldMaskingWindowPositionChange) {
                            discontinuityWindowIndex = exoPlayerImpl.getCurrentWindowIndexInternal(exoPlayerImpl.playbackInfo);

                            if (!newTimeline.isEmpty() && !((PlaybackInfo) event.playbackInfo).periodId.isAd()) {
                                PlaybackInfo newPlaybackInfo = (PlaybackInfo) event.playbackInfo;
                                Object mediaPeriodUid = newPlaybackInfo.periodId.periodUid;
                                Period window = exoPlayerImpl.period;

                                newTimeline.getPeriodByUid(mediaPeriodUid, window);
                                // For a content period the position is taken within its window.
                                // For example, 2,000,000 us plus a period offset of 500,000 us
                                // gives 2,500,000 us.
                                discontinuityWindowStartPositionUs = newPlaybackInfo.discontinuityStartPositionUs + window.positionInWindowUs;
                            } else {
                                discontinuityWindowStartPositionUs = ((PlaybackInfo) event.playbackInfo).discontinuityStartPositionUs;
                            }
                        }
                    }

                    // Cleared before the update, so the same discontinuity is never reported
                    // twice.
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
                final MetricsListener listenerAdapter = (MetricsListener) this.target;
                final TrackChangeEvent event = (TrackChangeEvent) this.argument;

                // Kinds 17 to 21 only forward one metrics event each to the listener's session.
                listenerAdapter.session.reportTrackChangeEvent(event);

                return;
            }
            case 18: {
                final MetricsListener listenerAdapter = (MetricsListener) this.target;
                final NetworkEvent event = (NetworkEvent) this.argument;

                listenerAdapter.session.reportNetworkEvent(event);

                return;
            }
            case 19: {
                final MetricsListener listenerAdapter = (MetricsListener) this.target;
                final PlaybackErrorEvent event = (PlaybackErrorEvent) this.argument;

                listenerAdapter.session.reportPlaybackErrorEvent(event);

                return;
            }
            case 20: {
                final MetricsListener listenerAdapter = (MetricsListener) this.target;
                final PlaybackMetrics event = (PlaybackMetrics) this.argument;

                listenerAdapter.session.reportPlaybackMetrics(event);

                return;
            }
            case 21: {
                final MetricsListener listenerAdapter = (MetricsListener) this.target;
                final PlaybackStateEvent event = (PlaybackStateEvent) this.argument;

                listenerAdapter.session.reportPlaybackStateEvent(event);

                return;
            }
            case 22: {
                final PlaylistOwner owner = (PlaylistOwner) this.target;
                final PlaylistRequest requestToCancel = (PlaylistRequest) this.argument;

                CallbackHolder attachmentCache = owner.callbacks;

                Uri cacheKey = requestToCancel.uri;

                PlaylistBundle itemToCancel =
                        (PlaylistBundle) ((PlaylistTracker) attachmentCache.target).tracker.bundles.get(cacheKey);

                itemToCancel.load(true);

                return;
            }
            case 23: {
                final PlaylistBundle loadingTask = (PlaylistBundle) this.target;
                final Uri cacheKey = (Uri) this.argument;

                // The pending flag is cleared before loadNow, so it is already false while the
                // load runs.
                loadingTask.loadPending = false;
                loadingTask.loadNow(cacheKey);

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

                dispatcher.sendEvent(
                        dispatcher.generatePlayingMediaPeriodEventTime(),
                        1013,
                        new AudioFocusChangeHandler(15)
                );

                // The format is cleared only after event 1013 is sent.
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

                // The format is set before event 1009 is sent, the reverse order of kind 24.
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

                exoPlayerImpl.analyticsCollector.onAudioEnabled(counters);

                return;
            }
            case 27: {
                final SubtitleDecoder manager = (SubtitleDecoder) this.target;
                final AudioDeviceInfo preferredDevice = (AudioDeviceInfo) this.argument;

                androidx.media3.exoplayer.audio.A_2 audioTrack =
                        (androidx.media3.exoplayer.audio.A_2) manager.audioTrack;

                if (audioTrack != null) {
                    androidx.lifecycle.m_2 manager0 = (androidx.lifecycle.m_2) manager.owner;

                    androidx.media3.exoplayer.audio.D_2 impl = (androidx.media3.exoplayer.audio.D_2) manager0.b;
                    androidx.media3.exoplayer.audio.e_2 listener = impl.h;

                    // Does nothing when the preferred device equals the one already stored.
                    if (listener != null && !preferredDevice.equals(listener.i)) {
                        listener.i = preferredDevice;
                        listener.a(androidx.media3.exoplayer.audio.b_2.b(
                                (Context) listener.b,
                                (AudioAttrs) listener.j,
                                preferredDevice
                        ));
                    }
                }

                return;
            }
            case 28: {
                final SubtitleDecoder manager = (SubtitleDecoder) this.target;
                final AudioRouting audioRouting = (AudioRouting) this.argument;

                AudioDeviceInfo routedDevice = audioRouting.getRoutedDevice();

                // A null routed device posts nothing.
                if (routedDevice != null) {
                    Handler handler = (Handler) manager.handler;

                    handler.post(new DispatchRunnable(27, manager, routedDevice));
                }

                return;
            }
            default: {
                final PipController permitHolder = (PipController) this.target;
                final PipStateRunnable pipStateChangingTask = (PipStateRunnable) this.argument;

                ServiceThreadRunner serviceThreadRunner = (ServiceThreadRunner) permitHolder.runner;

                // The service thread is started before the queue lock is taken.
                serviceThreadRunner.ensureStarted();

                WorkQueue workQueue = (WorkQueue) permitHolder.workQueue;

                // Draining and the state change happen under one hold of the lock, so no queued
                // work runs between them.
                synchronized (workQueue.lock) {
                    workQueue.drain();

                    pipStateChangingTask.run();
                }

                return;
            }
        }
    }
}
