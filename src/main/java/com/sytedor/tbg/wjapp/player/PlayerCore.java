/*
 * Wraps one playback backend, held in a BackendSlot, in main-thread operations: open, play, pause,
 * seek, surface attach and release, picture-in-picture changes, backend switching and release.
 * Each operation updates shared core state (the generation counter, the active surface and its
 * owner, the seek target, and the stall and PiP flags) and then publishes a snapshot. buildState
 * merges the backend's playback info with that state. publishSnapshot filters out repeats before
 * calling observers. After release, or after a switch that empties the slot, commands such as
 * open, play, pause, seekTo and attachSurface throw. Callbacks such as releaseSurface,
 * setPictureInPicture and reportBackendError return silently instead.
 */
package com.sytedor.tbg.wjapp.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import F2.Z_2;
import runnables.CoreRunnable;
import slots.BackendSlot;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PlayerCore {
    /**
     * Shared by all cores, so each constructed core gets a distinct playerInstanceId, starting at
     * 1.
     */
    public static final AtomicLong nextPlayerInstanceId = new AtomicLong(1L);

    /**
     * Set by release or by a switch that leaves the slot empty. It is never cleared again.
     */
    public boolean released;
    /**
     * While true, scheduleRender posts nothing, so renderRunnable is queued at most once.
     */
    public boolean prepareScheduled;
    /**
     * The last state and coarse key handed to observers, compared in publishSnapshot to skip
     * repeats.
     */
    public NativePlayerState lastSnapshot;
    public NativePlayerStateDispatchKey lastDispatchKey;
    /**
     * Pending seek target, or null when none. buildState clears it once the backend is close to
     * it, after 5 s, or when there is no media.
     */
    public volatile Long seekTargetMs;
    /**
     * SystemClock.elapsedRealtime at the seek request, used for the 5 s limit. It is 0 when no
     * seek is pending.
     */
    public volatile long seekRequestedAtMs;
    /**
     * Advanced by commands that supersede earlier ones. Posted PlayerTasks receive the advanced
     * value as their token, so any later bump leaves that token behind the counter.
     */
    public long generation;
    /**
     * The surface currently handed to the backend, and the owner key it came from. Owners prefixed
     * pip: are picture-in-picture surfaces.
     */
    public Surface surface;
    public String surfaceOwner;
    public boolean pictureInPictureActive;
    public long pipRestoreSequence;
    public String pipRestoreReason;
    /**
     * Set when a release is requested during PiP or a host transition. Leaving PiP then performs
     * the release.
     */
    public boolean deferredAfterPip;
    public String deferredAfterPipReason;
    /**
     * True after armStallRefresh paused playback. open, play, entering PiP, switching and release
     * clear it. It gates both the media clear in reportBackendError and the immediate refresh when
     * a surface detaches.
     */
    public boolean stallArmed;
    public NativePlayerPlugin plugin;
    /**
     * Probe context of the latest open. onNodeProbeBatch forwards only batches whose context
     * equals it.
     */
    public NativeNodeProbeContext nodeProbeContext;
    public final long coreId;
    public final long playerInstanceId;
    public final Context appContext;
    /**
     * A copy-on-write set, so publishSnapshot can iterate while observers are added or cleared.
     */
    public final CopyOnWriteArraySet observers;
    public final Handler mainHandler;
    public final BackendSlot backendSlot;
    public final CoreRunnable renderRunnable;
    /**
     * Owner-to-surface registrations in insertion order. The newest entry takes over when the
     * active owner releases its surface.
     */
    public final LinkedHashMap registeredSurfaces;
    /**
     * Given to each backend created by switchBackend.
     */
    public VideoScaleMode scaleMode;

    public PlayerCore(Context context, long coreId, PlayerBackendType initialKind) {
        appContext = context.getApplicationContext();
        this.coreId = coreId;
        playerInstanceId = nextPlayerInstanceId.getAndIncrement();
        observers = new CopyOnWriteArraySet();
        mainHandler = new Handler(Looper.getMainLooper());
        // The slot's factory is a method reference to createBackend. backend() is called right
        // after construction, so the slot must already hold a backend by then, or the constructor
        // throws.
        backendSlot = new BackendSlot(
                initialKind,
                new Z_2(1, this, PlayerCore.class, "createBackend", "createBackend(Lcom/sytedor/tbg/wjapp/player/NativePlayerBackendKind;)Lcom/sytedor/tbg/wjapp/player/NativePlayerBackend;", 0, 0, 3
                )
        );
        renderRunnable = new CoreRunnable(5, this);
        registeredSurfaces = new LinkedHashMap();
        scaleMode = VideoScaleMode.CONTAIN;
        backend();
        backend();
        // Posts the first render at once, unless the backend reports that it supports surface
        // replacement.
        scheduleRender(0);
    }

    // Compares the current looper with the main looper; the result is not enforced.
    public static void checkMainThread() {
        Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper());
    }

    public final void bumpGeneration() {
        generation++;
    }

    public final void ensureNotReleased() {
        if (released) {
            String message = new StringBuilder("NativePlayerCore already released coreId=").append(coreId).append(" playerInstanceId=").append(playerInstanceId).toString();
            throw new IllegalStateException(message);
        }
    }

    /**
     * Unwraps the backend from the slot's current entry. An empty slot makes every caller of this
     * method throw IllegalStateException.
     */
    public final PlaybackBackend backend() {
        PreparedBackend entry = (PreparedBackend) backendSlot.current;
        if (entry != null) {
            return (PlaybackBackend) entry.backend;
        }
        throw new IllegalStateException("Native player backend slot is unusable");
    }

    /**
     * The new observer gets a snapshot immediately, without waiting for the next change. This call
     * bypasses publishSnapshot, so lastSnapshot is not updated.
     */
    public final void addObserver(PipHost observer) {
        observers.add(observer);
        observer.onPlayerSnapshot(buildState());
    }

    /**
     * During PiP this only republishes. Otherwise it pauses the backend, arms the stall flag and
     * posts a PlayerTask that carries a fresh generation token.
     */
    public final void armStallRefresh(String reason) {
        ensureNotReleased();
        checkMainThread();
        if (pictureInPictureActive) {
            publishSnapshot(true);
            return;
        }
        backend().pause();
        stallArmed = true;
        long delayMs = 0L;
        if (surface != null) {
            // With a surface attached, the task waits 10000 ms. Without one, it is posted with no
            // delay.
            delayMs = 10000L;
        }
        // The token is generation + 1, for example 7 when generation was 6. A later play or open
        // moves generation past it.
        long token = generation + 1;
        generation = token;
        if (delayMs < 0L) {
            delayMs = 0L;
        }
        Runnable task = new PlayerTask(this, token, reason, delayMs);
        mainHandler.postDelayed(task, delayMs);
        backend();
        backend();
        publishSnapshot(true);
    }

    public final void attachSurface(int width, int height, Surface surface, String owner) {
        Intrinsics.checkNotNullParameter(surface, "surface");
        Intrinsics.checkNotNullParameter(owner, "owner");
        ensureNotReleased();
        checkMainThread();
        // Sizes are floored at 1, so a 0x0 or negative request registers as 1x1.
        int safeWidth = width >= 1 ? width : 1;
        int safeHeight = height >= 1 ? height : 1;
        LinkedHashMap map = registeredSurfaces;
        // Removing the entry before putting it moves a re-registering owner to the end of the
        // insertion order, which makes it the newest fallback for releaseSurface.
        map.remove(owner);
        map.put(owner, new RegisteredSurface(surface, safeWidth, safeHeight));
        String activeOwner = surfaceOwner;
        // A picture-in-picture owner keeps the output until it detaches.
        if (activeOwner != null && StringsKt.startsWith(activeOwner, "pip:", false)) {
            if (!StringsKt.startsWith(owner, "pip:", false)) {
                StringsKt.startsWith(owner, "pip:", false);
                // The non-PiP registration is kept for later, but the PiP surface keeps the
                // output, so only a snapshot is published.
                publishSnapshot(true);
                return;
            }
        }
        // For the same surface and owner, the size is resent and the host restore is marked,
        // without bumping generation or publishing a snapshot.
        if (this.surface == surface && Intrinsics.areEqual(surfaceOwner, owner)) {
            backend().attachSurface(safeWidth, safeHeight, surface, owner);
            markFlutterSurfaceRestored(owner, "attachSurface:same");
            return;
        }
        // A new surface or a new owner becomes active and bumps generation.
        this.surface = surface;
        surfaceOwner = owner;
        bumpGeneration();
        backend().attachSurface(safeWidth, safeHeight, surface, owner);
        StringsKt.startsWith(owner, "pip:", false);
        backend();
        backend();
        markFlutterSurfaceRestored(owner, "attachSurface");
        publishSnapshot(true);
    }

    public final void releaseOrDeferForPip(String reason) {
        if (released) {
            return;
        }
        // During PiP or a host transition, the release is postponed. setPictureInPicture(false)
        // runs it later, using this reason.
        if (pictureInPictureActive || FlutterHostTracker.INSTANCE.isActive()) {
            deferredAfterPip = true;
            deferredAfterPipReason = reason;
            buildState();
            publishSnapshot(true);
            return;
        }
        release(reason);
    }

    /**
     * Removes the owner's registration. If that owner held the output, the newest remaining
     * registration takes it over; otherwise the surface is detached. A null surface matches any
     * surface.
     */
    public final void releaseSurface(Surface surface, String owner, String reason) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        Intrinsics.checkNotNullParameter(reason, "reason");
        if (released) {
            return;
        }
        checkMainThread();
        LinkedHashMap map = registeredSurfaces;
        RegisteredSurface removedRegistration = (RegisteredSurface) map.get(owner);
        if (removedRegistration != null) {
            // The registration is removed only if it is for the given surface. A late release of
            // an older surface therefore keeps a newer surface registered under the same owner.
            if (surface == null || removedRegistration.surface == surface) {
                map.remove(owner);
            }
        }
        Surface current = this.surface;
        // With no active surface, changing the registration is all this call does, and no snapshot
        // is published.
        if (current == null) {
            return;
        }
        if (surface == null || current == surface) {
            String currentOwner = surfaceOwner;
            // An active surface with no recorded owner is treated as matching any caller.
            if (currentOwner == null || currentOwner.equals(owner)) {
                // The most recently registered surface takes over the output.
                Iterable iterable = map.entrySet();
                Intrinsics.checkNotNullExpressionValue(iterable, "<get-entries>(...)");
                Map.Entry replacement = null;
                // The entry set of a LinkedHashMap is not a List, so the iterator branch walks to
                // the last entry. Owners a, b, c registered in that order give c.
                if (iterable instanceof List) {
                    List list = (List) iterable;
                    if (!list.isEmpty()) {
                        replacement = (Map.Entry) list.get(list.size() - 1);
                    }
                } else {
                    Iterator iterator = iterable.iterator();
                    if (iterator.hasNext()) {
                        Object next = iterator.next();
                        while (iterator.hasNext()) {
                            next = iterator.next();
                        }
                        replacement = (Map.Entry) next;
                    }
                }
                if (replacement != null) {
                    StringsKt.startsWith(owner, "pip:", false);
                    backend();
                    backend();
                    Objects.toString(replacement.getKey());
                    // The replacement becomes active with its recorded width and height, and
                    // without a generation bump.
                    this.surface = ((RegisteredSurface) replacement.getValue()).surface;
                    surfaceOwner = (String) replacement.getKey();
                    PlaybackBackend backend = backend();
                    Surface replacementSurface = ((RegisteredSurface) replacement.getValue()).surface;
                    Object replacementKey = replacement.getKey();
                    Intrinsics.checkNotNullExpressionValue(replacementKey, "<get-key>(...)");
                    backend.attachSurface(((RegisteredSurface) replacement.getValue()).width, ((RegisteredSurface) replacement.getValue()).height, replacementSurface, (String) replacementKey);
                    Object restoredKey = replacement.getKey();
                    Intrinsics.checkNotNullExpressionValue(restoredKey, "<get-key>(...)");
                    StringsKt.startsWith((String) restoredKey, "pip:", false);
                    backend();
                    backend();
                    Objects.toString(replacement.getKey());
                    Object markedKey = replacement.getKey();
                    Intrinsics.checkNotNullExpressionValue(markedKey, "<get-key>(...)");
                    String key = (String) markedKey;
                    markFlutterSurfaceRestored(key, reason);
                    publishSnapshot(true);
                    return;
                }
                // No registrations remain, so the backend detaches the surface and the core is
                // left with none.
                backend().detachSurface(current, owner);
                this.surface = null;
                surfaceOwner = null;
                StringsKt.startsWith(owner, "pip:", false);
                backend();
                backend();
                // An armed stall refresh is reposted at once with a fresh token. Its reason is
                // prefixed, so reason dispose becomes surfaceDetached:dispose.
                if (stallArmed) {
                    String taskReason = "surfaceDetached:".concat(reason);
                    long token = generation + 1;
                    generation = token;
                    PlayerTask task = new PlayerTask(this, token, taskReason, 0L);
                    mainHandler.postDelayed(task, 0L);
                }
                publishSnapshot(true);
                return;
            }
        }
    }

    public final void publishSnapshot(boolean force) {
        if (released) {
            return;
        }
        // buildState also clears a resolved seek target, so each publish can end a pending seek.
        NativePlayerState state = buildState();
        NativeVideoSize videoSize;
        // Positions are compared in whole seconds.
        NativePlayerStateDispatchKey key = new NativePlayerStateDispatchKey(state.coreId, state.playerInstanceId, state.backendName,
                state.backendInstanceId, state.mediaUrl, state.positionMs / 1000L, state.durationMs,
                state.bufferedPositionMs / 1000L, state.isPlaying, state.playWhenReady, state.isBuffering, state.isEnded,
                state.playbackState, state.bufferingPercent, state.playbackSpeed, state.volume, state.muted, state.looping,
                state.isPictureInPictureActive, state.pictureInPictureRestoreFinishedSequence, state.pictureInPictureRestoreFinishedReason, state.surfaceAttached,
                (videoSize = state.videoSize).width, videoSize.height, state.errorMessage, state.errorKind,
                state.mpvFallbackEligible, state.fallbackReason, state.fallbackRejectedReason,
                state.fallbackAutoSwitchBlockedReason, state.stallRefreshSequence, state.stallRefreshReason,
                state.mediaGeneration, state.renderedFrameGeneration, state.networkBitrateBps);
        // Without force, observers are called only when the coarse key changes; 12300 ms and 12900
        // ms share key second 12, so nothing is dispatched. With force, observers are called only
        // when the full state differs from the last one sent.
        if ((force || !Intrinsics.areEqual(lastDispatchKey, key)) && (!force || !Intrinsics.areEqual(lastSnapshot, state))) {
            lastSnapshot = state;
            lastDispatchKey = key;
            // Observers run synchronously on the calling thread, in the order they were added.
            for (PipHost observer : (CopyOnWriteArraySet<PipHost>) observers) {
                observer.onPlayerSnapshot(state);
            }
        }
    }

    public final void markFlutterSurfaceRestored(String owner, String reason) {
        // A PiP owner never counts as the host surface coming back.
        if (StringsKt.startsWith(owner, "pip:", false)) {
            return;
        }
        FlutterHostTracker tracker = FlutterHostTracker.INSTANCE;
        long currentCoreId = this.coreId;
        long currentPlayerInstanceId = playerInstanceId;
        long backendInstanceId = backend().getBackendInstanceId();
        // The restore is marked done only while the tracker is restoring, and only for the core,
        // player and backend ids it saved. A saved null id matches any id.
        synchronized (tracker) {
            Intrinsics.checkNotNullParameter(reason, "reason");
            if (FlutterHostTracker.restoring) {
                Long expectedCoreId = FlutterHostTracker.savedFirst;
                Long expectedPlayerInstanceId = FlutterHostTracker.savedSecond;
                Long expectedBackendInstanceId = FlutterHostTracker.savedThird;
                if (expectedCoreId != null && expectedCoreId.longValue() != currentCoreId
                        || expectedPlayerInstanceId != null && expectedPlayerInstanceId.longValue() != currentPlayerInstanceId
                        || expectedBackendInstanceId != null && expectedBackendInstanceId.longValue() != backendInstanceId) {
                    return;
                }
                FlutterHostTracker.restoreDone = true;
                int ordinal = FlutterHostTracker.hostState.ordinal();
                NativePipRestoreState restored = NativePipRestoreState.FLUTTER_SURFACE_RESTORED;
                // The host state moves to FLUTTER_SURFACE_RESTORED only when its ordinal is below
                // 3, so constants declared fourth or later are not moved back.
                if (ordinal < 3) {
                    FlutterHostTracker.hostState = restored;
                }
                FlutterHostTracker.markFinished(reason);
                return;
            }
        }
    }

    public final void open(NativePlayerOpenRequest request) {
        ensureNotReleased();
        checkMainThread();
        // The request's probe context becomes current before opening, so batches produced by this
        // open are forwarded.
        NativeNodeProbeContext probeContext = nodeProbeContext = request.nodeProbeContext;
        seekTargetMs = null;
        seekRequestedAtMs = 0L;
        // Clearing the seek target keeps a seek on the old media from masking the new position.
        // The bump leaves earlier stall tasks behind the counter.
        bumpGeneration();
        stallArmed = false;
        Map headers = request.headers;
        // The log records only the URL's hash and the header keys, never the header values.
        request.firstFrameDiagnostics.logRedacted("coreId=" + coreId + " playerInstanceId=" + playerInstanceId + " backend=" + backend().getBackendName() + " backendInstanceId=" + backend().getBackendInstanceId() + " urlHash=" + request.url.hashCode() + " initialPositionMs=" + request.initialPositionMs + " playWhenReady=" + request.playWhenReady + " headerKeys=" + headers.keySet());
        try {
            backend().openWithRetry(request);
        }
        catch (RuntimeException error) {
            // On failure, the context is cleared only if nothing replaced it during the attempt.
            // The error then propagates unchanged.
            if (Intrinsics.areEqual(nodeProbeContext, probeContext)) {
                nodeProbeContext = null;
            }
            throw error;
        }
        backend();
        backend();
        Objects.toString(headers.keySet());
        publishSnapshot(true);
    }

    public final void pause() {
        ensureNotReleased();
        checkMainThread();
        // Unlike play, pausing neither bumps generation nor clears an armed stall.
        backend().pause();
        publishSnapshot(true);
    }

    public final void play() {
        ensureNotReleased();
        checkMainThread();
        // Playing clears the stall flag and moves generation past the token of any posted stall
        // task.
        bumpGeneration();
        stallArmed = false;
        backend().play();
        publishSnapshot(true);
    }

    public final void release(String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        if (released) {
            return;
        }
        checkMainThread();
        // Set before teardown, so a re-entrant release, or any callback made while the backend is
        // released, returns at its released check.
        released = true;
        bumpGeneration();
        // Observers are dropped without a final snapshot, and publishSnapshot returns from now on.
        observers.clear();
        nodeProbeContext = null;
        plugin = null;
        Surface current = this.surface;
        if (current != null) {
            PlaybackBackend backend = backend();
            String owner = surfaceOwner;
            // The detach uses the stored owner, or the literal release when no owner is known.
            backend.detachSurface(current, owner == null ? "release" : owner);
        }
        this.surface = null;
        this.surfaceOwner = null;
        registeredSurfaces.clear();
        pictureInPictureActive = false;
        deferredAfterPip = false;
        deferredAfterPipReason = null;
        stallArmed = false;
        mainHandler.removeCallbacks(renderRunnable);
        // The slot keeps this backend afterward, so backend() still resolves on a released core.
        backend().releaseWithReason(reason);
        backend();
        backend();
    }

    public final void reportBackendError(int code, String message) {
        if (released) {
            return;
        }
        checkMainThread();
        // Media is cleared only when a stall is armed, no surface is attached and PiP is off, and
        // only for codes -1, 10, 15 or 40 and above. For example, code 42 then clears media with
        // reason memoryPressure:<message>:42.
        boolean shouldFallback = stallArmed && surface == null && !pictureInPictureActive
                && (code == -1 || code == 10 || code == 15 || code >= 40);
        backend().reportError(code, message, pictureInPictureActive);
        if (shouldFallback) {
            backend().clearMedia("memoryPressure:" + message + ":" + code);
        }
        backend();
        backend();
        publishSnapshot(true);
    }

    public final void scheduleRender(long delayMs) {
        // Nothing is posted once the core is released, when the backend supports surface
        // replacement, or while an earlier post is pending. A delay of zero or less posts without
        // any delay.
        if (released || backend().supportsSurfaceReplacement() || prepareScheduled) {
            return;
        }
        prepareScheduled = true;
        CoreRunnable runnable = renderRunnable;
        Handler handler = mainHandler;
        if (delayMs > 0) {
            handler.postDelayed(runnable, delayMs);
        } else {
            handler.post(runnable);
        }
    }

    public final void seekTo(long positionMs) {
        ensureNotReleased();
        checkMainThread();
        // Negative positions become 0. The stored target and request time let buildState report
        // the target until the backend catches up.
        if (positionMs < 0) {
            positionMs = 0L;
        }
        seekTargetMs = Long.valueOf(positionMs);
        seekRequestedAtMs = SystemClock.elapsedRealtime();
        backend().seekTo(positionMs);
        publishSnapshot(true);
    }

    public final void setPictureInPicture(String reason, boolean active) {
        if (released) {
            return;
        }
        // With no change in state, only leaving PiP while a release is deferred does anything: it
        // performs that release.
        if (pictureInPictureActive == active) {
            if (active || !deferredAfterPip) {
            } else {
                release("deferredAfterPip:" + (deferredAfterPipReason != null ? deferredAfterPipReason : reason));
            }
        } else {
            pictureInPictureActive = active;
            // Entering PiP bumps generation and clears the stall flag.
            if (active) {
                bumpGeneration();
                stallArmed = false;
            }
            buildState();
            publishSnapshot(true);
            // After leaving PiP and publishing, a deferred release runs. Its reason uses the
            // stored deferral reason or this call's reason, for example deferredAfterPip:park.
            if (active || !deferredAfterPip) {
            } else {
                release("deferredAfterPip:" + (deferredAfterPipReason != null ? deferredAfterPipReason : reason));
            }
        }
    }

    public final NativePlayerState buildState() {
        NativePlayerBackendSnapshot info = backend().getPlaybackInfo();
        long positionMs = info.positionMs;
        long durationMs = info.durationMs;
        boolean hasMediaUrl = info.mediaUrl != null;
        boolean isEnded = info.isEnded;
        Long targetSeek = seekTargetMs;
        long requestedAt = seekRequestedAtMs;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        ResolvedPosition resolved;
        // A recent seek target is reported until the backend gets close to it or 5 s pass.
        if (targetSeek != null && hasMediaUrl && !isEnded) {
            long targetPosition;
            // With a known duration, the target is clamped to [0, duration]; otherwise only
            // negative targets are raised to 0. A target of 75000 with duration 60000 gives 60000.
            if (durationMs > 0L) {
                long targetValue = targetSeek;
                if (0L > durationMs) {
                    throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + durationMs
                            + " is less than minimum 0.");
                }
                if (targetValue >= 0L) {
                    if (targetValue <= durationMs) {
                        targetPosition = targetValue;
                    } else {
                        targetPosition = durationMs;
                    }
                } else {
                    targetPosition = 0L;
                }
            } else {
                targetPosition = targetSeek;
                if (targetPosition < 0L) {
                    targetPosition = 0L;
                }
            }
            // With a target of 30000 and the backend at 29100, the gap is 900, which counts as
            // close. A request made at 1000 ms counts as timed out from 6000 ms on.
            boolean close = Math.abs(positionMs - targetPosition) <= 1200L;
            boolean timedOut = elapsedRealtime - requestedAt >= 5000L;
            if (!close && !timedOut) {
                // While the seek is pending, both the reported position and pendingSeekMs equal
                // the clamped target.
                resolved = new ResolvedPosition(targetPosition, targetPosition);
            } else {
                resolved = new ResolvedPosition(positionMs, null);
            }
        } else {
            // With no media URL or with media ended, the target is ignored and then cleared below.
            resolved = new ResolvedPosition(positionMs, null);
        }
        if (resolved.pendingSeekMs == null) {
            seekTargetMs = null;
            seekRequestedAtMs = 0L;
        }
        // surfaceAttached comes from the core's own surface field, not from the backend.
        return new NativePlayerState(coreId, playerInstanceId, backend().getBackendName(), backend().getBackendInstanceId(), info.mediaUrl, resolved.positionMs, info.durationMs, info.bufferedPositionMs, info.isPlaying, info.playWhenReady, info.isBuffering, info.isEnded, info.playbackState, info.bufferingPercent, info.playbackSpeed, info.volume, info.muted, info.looping, pictureInPictureActive, pipRestoreSequence, pipRestoreReason, this.surface != null, info.videoSize, info.errorMessage, info.errorKind, info.mpvFallbackEligible, info.fallbackReason, info.fallbackRejectedReason, info.fallbackAutoSwitchBlockedReason, info.stallRefreshSequence, info.stallRefreshReason, info.mediaGeneration, info.renderedFrameGeneration, info.networkBitrateBps);
    }

    public final void switchBackend(NativePlayerOpenRequest request, String reason) {
        try {
            BackendSlot slot = backendSlot;
            LinkedHashMap surfaces = registeredSurfaces;
            ensureNotReleased();
            checkMainThread();
            NativeNodeProbeContext probeContext = nodeProbeContext = request.nodeProbeContext;
            PlayerBackendType target = request.backendKind;
            PreparedBackend current = (PreparedBackend) backendSlot.current;
            if (current == null) {
                throw new IllegalStateException("Native player backend slot is unusable");
            }
            // For the same backend kind, this simply reopens on the current backend.
            if (current.kind == target) {
                open(request);
                return;
            }
            backend();
            // The active surface, its owner and its registered size are captured, so they can be
            // given to the new backend.
            Surface previousSurface = this.surface;
            String previousOwner = this.surfaceOwner;
            Throwable failure;
            switching:
            {
                RegisteredSurface registration;
                if (previousOwner != null) {
                    registration = (RegisteredSurface) surfaces.get(previousOwner);
                } else {
                    registration = null;
                }
                try {
                    DeferredAction onFailure = new DeferredAction(1, target);
                    Object created;
                    // The new backend is created through the slot's factory before the old one is
                    // released. If applying scaleMode fails, the old backend stays in the slot.
                    PreparedBackend next = new PreparedBackend(target, created = ((Z_2) slot.factory).invoke(target));
                    try {
                        ((PlaybackBackend) created).setDecoderConfig(scaleMode);
                    } catch (Throwable configError) {
                        BackendSlot.reportFailure(next, onFailure, configError);
                        throw configError;
                    }
                    PreparedBackend old = (PreparedBackend) slot.current;
                    if (old == null) {
                        throw new IllegalStateException("Native player backend slot is unusable");
                    }
                    try {
                        PlaybackBackend backendToRelease = (PlaybackBackend) old.backend;
                        Intrinsics.checkNotNullParameter(backendToRelease, "backendToRelease");
                        // If releasing the old backend throws, the slot is emptied, and the code
                        // after the block then marks the core released.
                        backendToRelease.releaseWithReason("p5.61");
                    } catch (Throwable releaseError) {
                        slot.current = null;
                        BackendSlot.reportFailure(next, onFailure, releaseError);
                        throw releaseError;
                    }
                    // The new backend becomes current only after the old one has been released.
                    slot.current = next;
                } catch (Throwable switchError) {
                    failure = switchError;
                    break switching;
                }
                // This consults the new backend's supportsSurfaceReplacement.
                scheduleRender(0);
                seekTargetMs = null;
                seekRequestedAtMs = 0;
                stallArmed = false;
                request.firstFrameDiagnostics.logRedacted("coreId=" + coreId + " playerInstanceId=" + playerInstanceId + " backend=" + backend().getBackendName() + " backendInstanceId=" + backend().getBackendInstanceId() + " reason=switchBackend:" + reason + " urlHash=" + request.url.hashCode() + " initialPositionMs=" + request.initialPositionMs + " playWhenReady=" + request.playWhenReady + " headerKeys=" + request.headers.keySet());
                try {
                    backend().openWithRetry(request);
                } catch (RuntimeException openError) {
                    if (Intrinsics.areEqual(nodeProbeContext, probeContext)) {
                        nodeProbeContext = null;
                    }
                    throw openError;
                }
                // The previous surface is reattached with its recorded size, or at 1x1 if its
                // registration is gone.
                if (previousSurface != null && previousOwner != null) {
                    backend().attachSurface(registration != null ? registration.width : 1, registration != null ? registration.height : 1, previousSurface, previousOwner);
                }
                publishSnapshot(true);
                return;
            }
            // Without a usable backend slot the core is marked released.
            if (slot.current == null) {
                // Tears the core down the way release does, but with no backend left to call.
                // prepareScheduled is also reset here.
                released = true;
                bumpGeneration();
                seekTargetMs = null;
                seekRequestedAtMs = 0L;
                observers.clear();
                this.surface = null;
                this.surfaceOwner = null;
                surfaces.clear();
                pictureInPictureActive = false;
                deferredAfterPip = false;
                deferredAfterPipReason = null;
                stallArmed = false;
                mainHandler.removeCallbacks(renderRunnable);
                prepareScheduled = false;
            }
            throw failure;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * The backend factory behind backendSlot (method reference id 3). Both backends report state
     * changes through a NativePlayerCallback; the ExoPlayer backend also gets the node-probe
     * forwarder (method reference id 4, onNodeProbeBatch).
     */
    public final PlaybackBackend createBackend(PlayerBackendType kind) {
        Intrinsics.checkNotNullParameter(kind, "kind");
        if (kind == PlayerBackendType.MPV) {
            return new MpvPlayerBackend(appContext, coreId, playerInstanceId, new NativePlayerCallback(this, 1));
        }
        return new ExoPlayerBackend(appContext, coreId, playerInstanceId, new NativePlayerCallback(this, 0),
                new Z_2(1, this, PlayerCore.class, "onNodeProbeBatch", "onNodeProbeBatch(Lcom/sytedor/tbg/wjapp/player/NativeNodeProbeBatch;)V", 0, 0, 4));
    }

    /**
     * Hands a node-probe batch to the plugin bound by the last open, while the batch still belongs
     * to the core's active probe context (cleared on release and when its owner is unbound).
     */
    public final void onNodeProbeBatch(NativeNodeProbeBatch batch) {
        NativePlayerPlugin listener = plugin;
        if (listener != null && nodeProbeContext != null && nodeProbeContext.equals(batch.context)) {
            listener.onNodeProbeBatch(batch);
        }
    }

    // The names the channel handlers, the picture-in-picture activity and the backend callback
    // use for the members above.
    public final NativePlayerState snapshot() {
        return buildState();
    }

    /**
     * Only publishes a snapshot with the given force flag. Nothing is paused here.
     */
    public final void park(boolean force) {
        publishSnapshot(force);
    }

    public final void ensureActive() {
        ensureNotReleased();
    }

    public final PlaybackBackend settings() {
        return backend();
    }

    /**
     * Only publishes a snapshot with the given force flag.
     */
    public final void applySettings(boolean force) {
        publishSnapshot(force);
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
