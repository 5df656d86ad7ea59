/*
 * Runs one of many small jobs, chosen by the integer kind; each job casts the stored target to the
 * type it needs. Kinds 0 to 26 each have their own case, and any other kind falls to the default
 * branch. The jobs include running a function or runnable while swallowing two known exceptions,
 * draining queues and listener registrations, resetting a bandwidth meter after a network type
 * change, running Dart messenger tasks one at a time, and releasing finalized webview instances on
 * a timer. Kind 19 runs the slow-node handover check in scheduleRefresh. The task keeps no mutable
 * state of its own, so all effects land on the target object or on static state reached through
 * it.
 */
package app.foreground;

import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.common.audio.AudioBecomingNoisyManager.AudioBecomingNoisyReceiver;
import androidx.media3.common.audio.AudioManagerCompat;
import androidx.media3.common.audio.NoisyReceiverRegistration;
import androidx.media3.common.util.BackgroundThreadStateHandler;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.SystemHandlerWrapper;
import androidx.media3.common.util.Util;
import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayerImplInternal;
import androidx.media3.exoplayer.PlayerMessage;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.AsynchronousMediaCodecCallback;
import androidx.media3.exoplayer.video.PlaybackVideoGraphWrapper;
import androidx.media3.exoplayer.video.VideoFrameReleaseHelper;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.exoplayer.upstream.MeterNetworkTypeListener;
import androidx.media3.exoplayer.upstream.SlidingPercentile;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.profileinstaller.DeviceProfileWriter;
import app.analytics.AudioFocusChangeHandler;
import app.player.util.StateDispatch;
import app.fetch.BandwidthEstimator;
import app.fetch.BufferingSnapshot;
import app.fetch.FetchContinuation;
import app.fetch.PlaybackSession;
import app.fetch.RequestRacer;
import app.fetch.SlowNodeHandoverTask;

import android.content.Context;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonInstanceManager;
import io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonInstanceManagerApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import com.google.common.base.Ascii;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import androidx.lifecycle.Lifecycle;
import kotlin.jvm.functions.Function0;

/**
 * Both fields are final and set once, so the same instance can be posted again and will repeat the
 * same job, as kind 6 does for its serial queue.
 */
public final class DispatchTask2 implements Runnable {
    /**
     * Selects the case in run. The three secondary constructors fix this to 17, 9 or 10 and ignore
     * the caller's own choice.
     */
    public final int kind;
    /**
     * Its runtime type must match what the case for kind casts it to; a mismatch throws
     * ClassCastException only when run is called, not at construction.
     */
    public final Object target;

    public DispatchTask2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private final void noop() {
    }

    // Hands the transfer over to another node when the current one is too slow.
    private final void scheduleRefresh() {
        PlaybackSession session = (PlaybackSession) this.target;
        // All reads and writes of session fields below happen while this thread holds the
        // session's monitor, so the check and the handover decision form one step.
        synchronized (session) {
            // Skips if the session is closed, not measuring, already locked by a handover, has a
            // pending segment, has already handed over twice, or its scope is cancelled.
            if (session.closed || !session.measuring || session.locked || session.pendingSegment != null || session.counter >= 2 || session.scope.cancelReason.get() != null) {
                return;
            }

            BandwidthEstimator estimator = session.owner.connectionPool;
            BufferingSnapshot snapshot = estimator.snapshot;
            // When the estimator is released, or when it holds a snapshot no older than
            // maxSampleAgeNanos that is not yet ready, the stall clock is reset and no handover
            // happens. A stale snapshot does not block the handover.
            if (estimator.released || snapshot != null && System.nanoTime() - snapshot.timestampNanos <= BandwidthEstimator.maxSampleAgeNanos && !snapshot.ready) {
                session.stallNanos = 0L;
                return;
            }

            long freeze = System.nanoTime();
            boolean windowExpired;
            // Example: with timeoutNanos at 3 s and windowStart 3.5 s ago, the difference of 3.5 s
            // is at least 3 s, so windowExpired is true.
            if (freeze - session.windowStart >= session.timeoutNanos) {
                windowExpired = true;
            } else {
                windowExpired = false;
            }

            // A null result resets stallNanos, so a stall only keeps counting while some usable
            // alternative snapshot exists for the current rate.
            BufferingSnapshot pending = session.owner.connectionPool.findUsableSnapshot(session.currentRate);
            if (pending == null) {
                session.stallNanos = 0L;
            }

            boolean stalled;
            // Both parts are needed: a usable snapshot and a stall that has lasted at least
            // timeoutNanos.
            if (pending != null && session.stallNanos >= session.timeoutNanos) {
                stalled = true;
            } else {
                stalled = false;
            }

            // Any one of three triggers is enough: the window has run out, slowNanos has reached
            // the timeout, or the transfer is stalled with an alternative available.
            if (windowExpired || session.slowNanos >= session.timeoutNanos || stalled) {
                long lastCheck = session.lastCheck;
                // Enforces a 5 second gap between handovers. lastCheck stays 0 until the first
                // handover sets it at the step below, so the first trigger is never throttled.
                if (lastCheck != 0L && freeze - lastCheck < TimeUnit.SECONDS.toNanos(5L)) {
                    return;
                }

                long bytesRead = session.bytesRead;
                DataSpec dataSpec = session.dataSpec;
                long length = dataSpec.length;
                // A length of -1 is replaced by contentLength minus dataSpec.position. For example,
                // 10_000_000 minus 4_000_000 gives 6_000_000.
                if (length == -1L) {
                    length = session.validator.contentLength - dataSpec.position;
                }

                // Clamped at zero, so reading past the expected length counts as nothing left, and
                // the handover is skipped.
                long remaining = Math.max(0L, length - bytesRead);
                if (remaining != 0L) {
                    if (!windowExpired) {
                        double rate = session.currentRate;
                        // Skips when the current rate would finish the rest in under one rate
                        // unit. Example: remaining 500 at rate 1000 gives 0.5, so no handover. An
                        // expired window bypasses this test.
                        if (rate > 0.0 && remaining / rate < 1.0) {
                            return;
                        }
                    }

                    RequestRacer owner = session.owner;
                    // compareAndSet lets only the first session that gets here start a handover
                    // for this owner; later callers find started already true and return.
                    if (owner.rescueEnabled && owner.started.compareAndSet(false, true)) {
                        // Setting locked trips the first guard for later checks. Updating
                        // lastCheck starts the 5 second throttle, and the counter moves toward the
                        // cap of two handovers.
                        session.locked = true;
                        session.lastCheck = freeze;
                        session.counter++;
                        FetchContinuation current = session.current;
                        // The handover task gets a rate of 0 when the window expired, and the
                        // measured currentRate otherwise.
                        double handoverRate = 0.0;
                        long offset = session.bytesRead;
                        if (!windowExpired) {
                            handoverRate = session.currentRate;
                        }

                        if (pending != null) {
                            pending.describe();
                        }

                        // Timing restarts before the task is submitted, so the new node is
                        // measured from a fresh window.
                        session.restartTiming();
                        session.lockReleased = false;
                        // The task starts reading at bytesRead from the current continuation. The
                        // future is kept on the session so other code holding the session can
                        // reach it.
                        session.future = PlaybackSession.EXECUTOR.submit(new SlowNodeHandoverTask(session, current, offset, handoverRate));
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }

    @Override
    public final void run() {
        int kind = this.kind;
        // Only case 1 uses this flag: it stays 1 when the expected cancel exception is found in
        // the cause chain and drops to 0 when the search gives up.
        int matched = 1;
        switch (kind) {
            case 0:
                {
                    ((Function0) target).invoke();
                    return;
                }
            case 1:
                {
                    Runnable runnable = (Runnable) target;
                    try {
                        runnable.run();
                    } catch (RuntimeException e) {
                        // Ignore the known lock timeout and cancel-while-connecting races; rethrow anything else.
                        Throwable cause = e.getCause();
                        Throwable routerError;
                        // Only a direct cause of type RouterException with exactly the
                        // lock-timeout message is swallowed at this level. Any other cause goes on
                        // to the chain search below.
                        if (cause instanceof org.fourthline.cling.transport.RouterException) {
                            routerError = (org.fourthline.cling.transport.RouterException) cause;
                        } else {
                            routerError = null;
                        }
                        if (routerError == null ? true
                                : !Intrinsics.areEqual(routerError.getMessage(),
                                "Router wasn't available exclusively after waiting 15000ms, lock failed: ReadLock")) {
                            Throwable current = e;
                            int depth = 0;
                            // Walks e and at most 15 causes below it (depth 0 to 15), stopping
                            // early at a null cause. Example: if e's cause's cause is an
                            // IllegalStateException with message "CONNECTING => CANCELLING", it
                            // matches at depth 2 and the exception is swallowed.
                            while (true) {
                                if (depth >= 16 || current == null) {
                                    matched = 0;
                                    break;
                                }
                                if (current instanceof IllegalStateException
                                        && Intrinsics.areEqual(current.getMessage(), "CONNECTING => CANCELLING")) {
                                    break;
                                }
                                current = current.getCause();
                                depth++;
                            }
                            if (matched == 0) {
                                // Rethrows the original exception, not the cause that was last
                                // inspected.
                                throw e;
                            }
                            return;
                        }
                    }
                    return;
                }
            case 2:
                {
                    H1.e_2 queueOwner = (H1.e_2) target;
                    ArrayList pending = queueOwner.f;
                    // Each entry runs first and is removed afterwards, so an entry that throws
                    // stays at the head of the list. The loop also stops as soon as l becomes
                    // non-null, which can happen partway through the drain.
                    while (!pending.isEmpty() && queueOwner.l == null) {
                        ((I1.d_2) pending.get(0)).a.run();
                        pending.remove(0);
                    }
                    return;
                }
            case 3:
                {
                    NoisyReceiverRegistration registration = (NoisyReceiverRegistration) target;
                    ((Context) registration.context).unregisterReceiver((AudioBecomingNoisyReceiver) registration.receiver);
                    return;
                }
            case 4:
                {
                    AudioBecomingNoisyReceiver receiver = (AudioBecomingNoisyReceiver) target;
                    // The player is paused by setting playWhenReady to false with reason code 3,
                    // but only while the manager is enabled.
                    if (receiver.manager.isEnabled) {
                        ((ExoPlayerImpl.ComponentListener) receiver.listener).player.updatePlayWhenReady(false, 3);
                    }
                    return;
                }
            case 5:
                {
                    NetworkTypeObserver.ListenerHolder observerEntry = (NetworkTypeObserver.ListenerHolder) target;
                    // The listener is held weakly; once it has been collected, this task does
                    // nothing.
                    MeterNetworkTypeListener listener = (MeterNetworkTypeListener) observerEntry.listener.get();
                    if (listener != null) {
                        int networkType = observerEntry.observer.getNetworkType();
                        DefaultBandwidthMeter meter = listener.meter;
                        synchronized (meter) {
                            int previousType = meter.networkType;
                            // A reset needs two things: the meter has no network type yet (0) or
                            // is set to reset on change, and the type differs or no country code
                            // is known yet.
                            if ((previousType == 0 || meter.resetOnNetworkTypeChange) && (previousType != networkType || meter.countryCode == null)) {
                                meter.networkType = networkType;
                                // Types 0, 1 and 8 are stored as the new type but skip the
                                // estimate reset below.
                                if (networkType != 1 && networkType != 0 && networkType != 8) {
                                    if (meter.countryCode == null) {
                                        Context context = meter.context;
                                        String utilTag = Util.DEVICE_DEBUG_INFO;
                                        String countryCode;
                                        TelephonyManager telephonyManager;
                                        String networkCountryIso;
                                        // The country code comes from the telephony network ISO
                                        // when available and non-empty, otherwise from the default
                                        // locale, and is upper-cased in both cases. It is looked
                                        // up only once and then reused.
                                        if (context != null
                                                && (telephonyManager = (TelephonyManager) context.getSystemService("phone"))
                                                != null
                                                && !TextUtils.isEmpty(networkCountryIso = telephonyManager.getNetworkCountryIso())) {
                                            countryCode = Ascii.toUpperCase(networkCountryIso);
                                        } else {
                                            countryCode = Ascii.toUpperCase(Locale.getDefault().getCountry());
                                        }
                                        meter.countryCode = countryCode;
                                    }
                                    // The estimate restarts from the initial value for the new
                                    // network type, so throughput measured on the old network no
                                    // longer counts.
                                    meter.bitrateEstimate = meter.getInitialBitrateEstimateForNetworkType(networkType);
                                    meter.clock.getClass();
                                    long elapsedRealtime = SystemClock.elapsedRealtime();
                                    // The partial sample is flushed first. Its elapsed time counts
                                    // only while streams are active; otherwise it is reported as 0
                                    // ms along with the bytes already transferred.
                                    meter.maybeNotifyBandwidthSample(meter.streamCount > 0 ? (int) (elapsedRealtime - meter.sampleStartTimeMs) : 0, meter.sampleBytesTransferred, meter.bitrateEstimate);
                                    meter.sampleStartTimeMs = elapsedRealtime;
                                    // Clearing the byte and time totals and the percentile window
                                    // means later estimates rest only on samples from the new
                                    // network.
                                    meter.sampleBytesTransferred = 0L;
                                    meter.totalBytesTransferred = 0L;
                                    meter.totalElapsedTimeMs = 0L;
                                    SlidingPercentile samples = meter.slidingPercentile;
                                    samples.samples.clear();
                                    samples.currentSortOrder = -1;
                                    samples.nextSampleIndex = 0;
                                    samples.totalWeight = 0;
                                }
                            }
                        }
                    }
                    return;
                }
            case 6:
                {
                    DartMessenger.SerialTaskQueue serial = (DartMessenger.SerialTaskQueue) target;
                    Executor executor = serial.executor;
                    ConcurrentLinkedQueue queue = serial.queue;
                    AtomicBoolean running = serial.isRunning;
                    // isRunning lets only one task of this queue run at a time. A task that loses
                    // the race returns at once, and the task that holds the flag reposts work when
                    // it finishes.
                    if (running.compareAndSet(false, true)) {
                        try {
                            // Only one queued runnable runs per execution. The rest are handled by
                            // the reposted tasks below.
                            Runnable next = (Runnable) queue.poll();
                            if (next != null) {
                                next.run();
                            }
                        } finally {
                            // The flag is released in finally, so it is cleared even when the
                            // runnable throws. Any remaining entries then get a fresh task on the
                            // executor, one entry per task.
                            running.set(false);
                            if (!queue.isEmpty()) {
                                executor.execute(new DispatchTask2(6, serial));
                            }
                        }
                    }
                    return;
                }
            case 7:
                ((FlutterLoader) target).flutterJNI.prefetchDefaultFontManager();
                return;
            case 8:
                {
                    ExoPlayerImpl player = (ExoPlayerImpl) target;
                    BackgroundThreadStateHandler audioState = player.audioSessionIdState;
                    Context context = player.applicationContext;
                    String utilTag = Util.DEVICE_DEBUG_INFO;
                    int generatedId = AudioManagerCompat.getAudioManager(context).generateAudioSessionId();
                    // An id of -1 from the audio manager is stored as 0. The value is written to
                    // the background state before the foreground update is built.
                    Integer sessionId = (Integer) (audioState.backgroundState = generatedId == -1 ? 0 : generatedId);
                    StateDispatch update = new StateDispatch(audioState, sessionId, 0);
                    SystemHandlerWrapper handler = (SystemHandlerWrapper) audioState.foregroundHandler;
                    // The update is posted only if the foreground looper's thread is still alive,
                    // so after that thread ends the new id never reaches the foreground side.
                    if (handler.handler.getLooper().getThread().isAlive()) {
                        handler.post(update);
                    }
                    return;
                }
            case 9:
                {
                    DefaultAnalyticsCollector collector = ((ExoPlayerImplInternal) target).analyticsCollector;
                    // Sends event 1034 to the analytics listeners, stamped with the event time of
                    // the current player media period.
                    collector.sendEvent(collector.generateCurrentPlayerMediaPeriodEventTime(), 1034, new AudioFocusChangeHandler(3));
                    return;
                }
            case 10:
                {
                    PlayerMessage message = (PlayerMessage) target;
                    try {
                        synchronized (message) {
                        }
                        try {
                            message.getTarget().handleMessage(message.getType(), message.getPayload());
                        } finally {
                            // In finally, so the message is marked processed even when
                            // handleMessage throws.
                            message.markAsProcessed(true);
                        }
                        return;
                    } catch (ExoPlaybackException e) {
                        Log.e("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e);
                        // The checked ExoPlaybackException is logged, then rethrown as unchecked,
                        // because run cannot declare it.
                        throw new RuntimeException(e);
                    }
                }
            case 11:
                {
                    DefaultAnalyticsCollector collector = (DefaultAnalyticsCollector) target;
                    collector.sendEvent(collector.generateCurrentPlayerMediaPeriodEventTime(), 1028, new AudioFocusChangeHandler(10));
                    // The listeners are released only after the event has been sent, so they still
                    // receive this last event.
                    collector.listeners.release();
                    return;
                }
            case 12:
                ((R1.b_2) target).B();
                return;
            case 13:
                {
                    ProcessLifecycleOwner owner = (ProcessLifecycleOwner) target;
                    LifecycleRegistry registry = owner.registry;
                    // ON_PAUSE fires only when resumedCounter is 0 and sets pauseSent. ON_STOP needs
                    // startedCounter at 0 and pauseSent already set.
                    if (owner.resumedCounter == 0) {
                        owner.pauseSent = true;
                        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                    }
                    if (owner.startedCounter == 0 && owner.pauseSent) {
                        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                        // stopSent is set only after ON_STOP has been dispatched.
                        owner.stopSent = true;
                    }
                    return;
                }
            case 14:
                ((ListenerSet) target).sendEvent(-1, new ListenerMethodEvent((byte) 0, 8));
                return;
            case 15:
                {
                    DefaultAudioSink sink = (DefaultAudioSink) target;
                    // Only once accumulatedSkippedSilenceDurationUs reaches 300000 is the flag raised and the count reset to 0.
                    if (sink.accumulatedSkippedSilenceDurationUs >= 300000L) {
                        ((MediaCodecAudioRenderer.AudioSinkListener) sink.listener).renderer.hasPendingReportedSkippedSilence = true;
                        sink.accumulatedSkippedSilenceDurationUs = 0L;
                    }
                    return;
                }
            case 16:
                {
                    AsynchronousMediaCodecCallback callback = (AsynchronousMediaCodecCallback) target;
                    Object lock = callback.lock;
                    synchronized (lock) {
                        // After shutdown, a flush that is still pending does nothing.
                        if (!callback.shutDown) {
                            // The count goes down under the lock, and only the last pending flush
                            // (reaching 0) runs flushInternal. Example: with 2 pending, the first
                            // run leaves 1 and does nothing, the second leaves 0 and flushes. A
                            // count below 0 records an IllegalStateException instead of flushing.
                            long pendingFlushes = callback.pendingFlushCount -= 1L;
                            if (pendingFlushes <= 0L) {
                                if (pendingFlushes < 0L) {
                                    IllegalStateException error = new IllegalStateException();
                                    synchronized (callback.lock) {
                                        callback.internalException = error;
                                    }
                                } else {
                                    callback.flushInternal();
                                }
                            }
                        }
                    }
                    return;
                }
            case 17:
                // Kind 17 leaves the switch without doing anything.
                break;
            case 18:
                {
                    ((HandlerThread) target).quit();
                    break;
                }
            case 19:
                scheduleRefresh();
                return;
            case 20:
                {
                    FetchContinuation continuation = (FetchContinuation) target;
                    try {
                        // An IOException while closing is swallowed, so this task never fails on
                        // close.
                        continuation.closeOwner();
                    } catch (IOException e) {
                    }
                    return;
                }
            case 21:
                ((g0.c_2) target).y();
                return;
            case 22:
                {
                    AndroidWebkitLibraryPigeonInstanceManager manager = (AndroidWebkitLibraryPigeonInstanceManager) target;
                    // While hasFinalizationListenerStopped is set, nothing is drained and no repost is made, so the
                    // periodic cycle ends.
                    if (!manager.hasFinalizationListenerStopped) {
                        while (true) {
                            // poll does not block, so the loop drains only the references
                            // finalized so far and then stops.
                            java.lang.ref.WeakReference reference = (java.lang.ref.WeakReference) manager.referenceQueue.poll();
                            if (reference == null) {
                                break;
                            }
                            HashMap identifiers = manager.weakReferencesToIdentifiers;
                            if (identifiers instanceof KMappedMarker) {
                                TypeIntrinsics.throwCce(identifiers, "kotlin.collections.MutableMap");
                                throw null;
                            }
                            // An identifier is found only if the reference is still mapped. For
                            // each one found, both instance maps drop it, and the Dart side is
                            // asked over the pigeon channel to remove its strong reference. The
                            // reply goes to a ChannelHandler2 wrapping an IdentifierTask for that
                            // id.
                            Long identifier = (Long) identifiers.remove(reference);
                            if (identifier != null) {
                                manager.weakInstances.remove(identifier);
                                manager.strongInstances.remove(identifier);
                                androidx.lifecycle.m_2 apiHolder = (androidx.lifecycle.m_2) (Object) manager.finalizationListener;
                                long longValue = identifier;
                                AndroidWebkitLibraryPigeonInstanceManagerApi api = (AndroidWebkitLibraryPigeonInstanceManagerApi) apiHolder.b;
                                IdentifierTask task = new IdentifierTask(longValue, 2);
                                new BasicMessageChannel<Object>(api.getBinaryMessenger(),
                                        "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                                        AndroidWebkitLibraryPigeonInstanceManagerApi.Companion.getCodec(), null).send(CollectionsKt.listOf(identifier), new ChannelHandler2(28, task));
                            }
                        }
                        // Reschedules the same cleanup after clearFinalizedWeakReferencesInterval.
                        manager.handler.postDelayed(manager.releaseAllFinalizedInstancesRunnable, manager.clearFinalizedWeakReferencesInterval);
                        return;
                    }
                    return;
                }
            case 23:
                ((PlatformViewsController) target).finishFrame(false);
                return;
            case 24:
                ((o0.c_2) target).h.d();
                return;
            case 25:
                ((PlaybackVideoGraphWrapper) target).pendingFlushCount--;
                return;
            case 26:
                {
                    VideoFrameReleaseHelper.VSyncSamplerV33 sampler = (VideoFrameReleaseHelper.VSyncSamplerV33) target;
                    // Registers the sampler for the next vsync callback on its choreographer.
                    sampler.choreographer.postVsyncCallback(sampler);
                    return;
                }
            default:
                {
                    ((K0.h_2) target).getClass();
                    return;
                }
        }
    }

    public DispatchTask2(DeviceProfileWriter source, int index, Object value) {
        this.kind = 17;
        this.target = value;
    }

    /**
     * Builds a kind 9 task, which sends an analytics event through the player's collector. The
     * index argument is not stored.
     */
    public DispatchTask2(ExoPlayerImplInternal player, int index) {
        this.kind = 9;
        this.target = player;
    }

    /**
     * Builds a kind 10 task, which delivers the message to its target off the playback thread.
     * Only the message is stored.
     */
    public DispatchTask2(ExoPlayerImplInternal player, PlayerMessage message) {
        this.kind = 10;
        this.target = message;
    }
}
