/*
 * Adapts an mpv-based native player core to the PlaybackBackend interface and keeps a cached
 * NativePlayerBackendSnapshot in stateRef, which callers read through getPlaybackInfo. The
 * constructor probes the device using emulator heuristics and ActivityManager memory, picks a
 * BufferPolicy, builds a NativeMpvPlayer, starts its event thread and queues a first refresh on a
 * single-thread scheduler. Control methods that call checkNotReleased update the backend's own
 * copies of volume, speed, playing, muted and looping, then forward the change to the core. On
 * success they may rewrite the snapshot and notify the callback; on a RuntimeException they store
 * the message as lastError, publish an error snapshot, log, notify and rethrow. buildSnapshot
 * samples the core while holding the core's monitor, runs stall detection against stallTracker and
 * maps the result, using generation counters to tie a first-rendered-frame report to the open that
 * produced it.
 */
package com.sytedor.tbg.wjapp.player;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import mapping.SnapshotMapper;
import policy.BufferPolicies;
import stall.StallTracker;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class MpvPlayerBackend implements PlaybackBackend {
    /**
     * Process-wide counter shared by all instances; each constructor takes the current value and
     * advances it, so the first backend gets id 1.
     */
    public static final AtomicLong nextInstanceId = new AtomicLong(1L);

    public volatile boolean released;
    public volatile String currentUrl;
    public volatile boolean muted;
    public volatile boolean looping;
    /**
     * Incremented by openWithRetry and clearMedia, so a snapshot sampled before a new open or
     * clear can be told apart from one for the current media.
     */
    public volatile long generation;
    /**
     * Holds the generation in which a first frame with a non-zero video size was seen; it is
     * zeroed on each open and clear and then set once by buildSnapshot.
     */
    public volatile long lastReportedGeneration;
    public final long coreId;
    public final long playerInstanceId;
    public final NativePlayerCallback callback;
    public final long backendInstanceId;
    /**
     * Set to true by the constructor and returned by supportsSurfaceReplacement.
     */
    public final boolean available;
    public final Context context;
    public final NativeMpvPlayer core;
    /**
     * Latest snapshot published to readers; it is replaced by updateState, refreshState,
     * openWithRetry, clearMedia and every error path.
     */
    public final AtomicReference<NativePlayerBackendSnapshot> stateRef;
    /**
     * Guarded by its own monitor in buildSnapshot; it is reset on open, clear and seek, so those
     * position jumps do not count as stalls.
     */
    public final StallTracker stallTracker;
    /**
     * Single worker thread from SamplerThreadFactory; releaseWithReason shuts it down, and any
     * refresh that has not started yet never runs.
     */
    public final ScheduledExecutorService scheduler;
    public volatile float volume;
    public volatile float speed;
    public volatile boolean playing;
    public volatile String lastError;

    /**
     * The order matters here: the core is built before stateRef and the scheduler, and the first
     * refresh is queued only after the event thread starts, so a failed start leaves no refresh
     * pending.
     */
    public MpvPlayerBackend(Context context, long coreId, long playerInstanceId, NativePlayerCallback callback) {
        this.coreId = coreId;
        this.playerInstanceId = playerInstanceId;
        this.callback = callback;
        this.backendInstanceId = nextInstanceId.getAndIncrement();
        this.available = true;
        // Keeps the application context rather than the passed one, so the backend does not hold
        // on to the caller's context object.
        this.context = context.getApplicationContext();
        ReleaseCallback coreCallback = new ReleaseCallback(1, this);
        long handle = NativeMpvBridgeNative.INSTANCE.n0();
        String lowerFingerprint = Build.FINGERPRINT.toLowerCase(Locale.ROOT);
        String lowerModel = Build.MODEL.toLowerCase(Locale.ROOT);
        String lowerMfg = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String lowerBrand = Build.BRAND.toLowerCase(Locale.ROOT);
        String lowerProduct = Build.PRODUCT.toLowerCase(Locale.ROOT);
        // Substring checks on lower-cased build strings; a single match, such as a fingerprint
        // containing generic, makes notEmulator false.
        boolean notEmulator =
            !lowerFingerprint.contains("generic")
            && !lowerFingerprint.contains("emulator")
            && !lowerModel.contains("emulator")
            && !lowerModel.contains("android sdk built for")
            && !lowerMfg.contains("genymotion")
            && !lowerBrand.startsWith("generic")
            && !lowerProduct.contains("sdk_gphone")
            && !lowerProduct.contains("emulator");
        Object systemService = this.context.getApplicationContext().getSystemService("activity");
        ActivityManager manager;
        // A result that is not an ActivityManager, including null, leads to the default memory
        // description below.
        if (systemService instanceof ActivityManager) {
            manager = (ActivityManager) systemService;
        } else {
            manager = null;
        }
        NativeMpvDeviceMemory memory;
        if (manager == null) {
            memory = new NativeMpvDeviceMemory();
        } else {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            // Any RuntimeException from the memory query falls back to the default
            // NativeMpvDeviceMemory instead of failing construction.
            try {
                manager.getMemoryInfo(info);
                boolean lowRamDevice = manager.isLowRamDevice();
                memory = new NativeMpvDeviceMemory(info.totalMem, info.availMem, info.threshold, info.lowMemory, lowRamDevice);
            } catch (RuntimeException error) {
                memory = new NativeMpvDeviceMemory();
            }
        }
        // Both the memory reading and the emulator check feed the buffer policy that is handed to
        // the core.
        BufferPolicy policy = BufferPolicies.select(memory, notEmulator);
        // This counter is separate from the class's own nextInstanceId; the bridge id appears in
        // every log line, so backend and core entries can be matched.
        long bridgeInstanceId = NativeMpvPlayer.nextInstanceId.getAndIncrement();
        File cacheDir = this.context.getApplicationContext().getCacheDir();
        this.core = new NativeMpvPlayer(
            handle,
            bridgeInstanceId,
            notEmulator,
            policy,
            cacheDir,
            coreCallback
        );
        // Starts from the host's default snapshot until the first refresh or open replaces it.
        this.stateRef = new AtomicReference<>(FlutterHostTracker.defaultSnapshot());
        this.stallTracker = new StallTracker();
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new SamplerThreadFactory(this));
        this.volume = 1.0f;
        this.speed = 1.0f;
        // playing starts true before any media is opened; openWithRetry overwrites it from
        // playWhenReady.
        this.playing = true;

        // If the event thread cannot start, the error is published, the callback is notified, the
        // core is closed and the exception propagates, so the constructor never completes.
        try {
            this.core.startEventThread();
        } catch (RuntimeException error) {
            this.lastError = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
            this.stateRef.set(NativePlayerBackendSnapshot.copy(this.stateRef.get(), false, false, 0.0f, 0.0f, false, false, this.lastError, 0L, 0L, 67076095));
            Log.e(
                "NativePlayerCore",
                "MpvBackend initialize failed coreId=" + coreId + " playerInstanceId=" + playerInstanceId + " backendInstanceId=" + this.backendInstanceId + " bridgeInstanceId=" + this.core.bridgeInstanceId + " error=" + this.lastError,
                error
            );
            invokeCallback();
            this.core.close();
            throw error;
        }

        // First sample runs half a second after construction.
        scheduleRefresh(500L);
    }

    @Override
    public final void pause() {
        // playing is set before the core is touched, so a failing call still leaves playing false
        // while the error snapshot is published.
        checkNotReleased();
        this.playing = false;
        try {
            // Holding the core's monitor keeps this change from interleaving with openWithRetry's
            // configuration sequence or buildSnapshot's sampling, which lock the same object.
            synchronized (this.core) {
                this.core.setPaused(true);
            }
        } catch (RuntimeException error) {
            this.lastError = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
            this.stateRef.set(NativePlayerBackendSnapshot.copy(this.stateRef.get(), false, false, 0.0f, 0.0f, false, false, this.lastError, 0L, 0L, 67076095));
            Log.e(
                "NativePlayerCore",
                "MpvBackend pause failed coreId=" + this.coreId + " playerInstanceId=" + this.playerInstanceId + " backendInstanceId=" + this.backendInstanceId + " bridgeInstanceId=" + this.core.bridgeInstanceId + " error=" + this.lastError,
                error
            );
            invokeCallback();
            throw error;
        }
        // updateState recomputes isPlaying from the cached snapshot before the callback fires, so
        // listeners see the new flag without waiting for the next sample.
        updateState();
        invokeCallback();
    }

    @Override
    public final void releaseWithReason(String reason) {
        // Idempotent: a second call returns at once.
        if (this.released) {
            return;
        }
        this.released = true;
        // released is already true and the scheduler is stopped before the core closes, so a
        // refresh that is still running either returns early or has its error ignored.
        this.scheduler.shutdownNow();
        this.core.close();
    }

    @Override
    public final void play() {
        checkNotReleased();
        // Mirrors pause: the flag is set first, then the core is unpaused while its monitor is
        // held.
        this.playing = true;
        try {
            synchronized (this.core) {
                this.core.setPaused(false);
            }
        } catch (RuntimeException error) {
            this.lastError = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
            this.stateRef.set(NativePlayerBackendSnapshot.copy(this.stateRef.get(), false, false, 0.0f, 0.0f, false, false, this.lastError, 0L, 0L, 67076095));
            Log.e(
                "NativePlayerCore",
                "MpvBackend play failed coreId=" + this.coreId + " playerInstanceId=" + this.playerInstanceId + " backendInstanceId=" + this.backendInstanceId + " bridgeInstanceId=" + this.core.bridgeInstanceId + " error=" + this.lastError,
                error
            );
            invokeCallback();
            throw error;
        }
        updateState();
        invokeCallback();
    }

    @Override
    public final long getBackendInstanceId() {
        return this.backendInstanceId;
    }

    @Override
    public final void setLooping(boolean looping) {
        checkNotReleased();
        // Unlike pause and play, this core call is made without holding the core's monitor.
        this.looping = looping;
        try {
            this.core.setLooping(looping);
        } catch (RuntimeException error) {
            this.lastError = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
            this.stateRef.set(NativePlayerBackendSnapshot.copy(this.stateRef.get(), false, false, 0.0f, 0.0f, false, false, this.lastError, 0L, 0L, 67076095));
            Log.e(
                "NativePlayerCore",
                "MpvBackend setLooping failed coreId=" + this.coreId + " playerInstanceId=" + this.playerInstanceId + " backendInstanceId=" + this.backendInstanceId + " bridgeInstanceId=" + this.core.bridgeInstanceId + " error=" + this.lastError,
                error
            );
            invokeCallback();
            throw error;
        }
        updateState();
        invokeCallback();
    }

    @Override
    public final void setVolume(float volume) {
        checkNotReleased();
        // Non-finite values fall back to full volume.
        this.volume = Math.abs(volume) <= Float.MAX_VALUE
            ? (volume < 0.0f ? 0.0f : (volume > 1.0f ? 1.0f : volume))
            : 1.0f;
        // The core receives the clamped value, and updateState publishes it; for example, 1.5
        // becomes 1.0, -0.2 becomes 0.0, and NaN or infinity becomes 1.0.
        try {
            this.core.setVolume(this.volume);
        } catch (RuntimeException error) {
            this.lastError = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
            this.stateRef.set(NativePlayerBackendSnapshot.copy(this.stateRef.get(), false, false, 0.0f, 0.0f, false, false, this.lastError, 0L, 0L, 67076095));
            Log.e(
                "NativePlayerCore",
                "MpvBackend setVolume failed coreId=" + this.coreId + " playerInstanceId=" + this.playerInstanceId + " backendInstanceId=" + this.backendInstanceId + " bridgeInstanceId=" + this.core.bridgeInstanceId + " error=" + this.lastError,
                error
            );
            invokeCallback();
            throw error;
        }
        updateState();
        invokeCallback();
    }

    @Override
    public final void attachSurface(int surfaceId, int textureId, Surface surface, String ownerKey) {
        // On success neither the snapshot nor the callback is touched; the next refresh reflects
        // the change.
        checkNotReleased();
        try {
            this.core.attachSurface(surfaceId, textureId, surface, ownerKey);
        } catch (RuntimeException error) {
            this.lastError = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
            this.stateRef.set(NativePlayerBackendSnapshot.copy(this.stateRef.get(), false, false, 0.0f, 0.0f, false, false, this.lastError, 0L, 0L, 67076095));
            Log.e(
                "NativePlayerCore",
                "MpvBackend attachSurface failed coreId=" + this.coreId + " playerInstanceId=" + this.playerInstanceId + " backendInstanceId=" + this.backendInstanceId + " bridgeInstanceId=" + this.core.bridgeInstanceId + " error=" + this.lastError,
                error
            );
            invokeCallback();
            throw error;
        }
    }

    @Override
    public final void setDecoderConfig(VideoScaleMode videoFitMode) {
        checkNotReleased();
        try {
            // While holding the core's monitor, this checks the core's own release flag and
            // applies the aspect mode only when it differs, so repeating the current mode does
            // nothing.
            synchronized (this.core) {
                this.core.checkNotReleased();
                if (this.core.aspectMode != videoFitMode) {
                    this.core.aspectMode = videoFitMode;
                    this.core.applyAspectMode();
                }
            }
        } catch (RuntimeException error) {
            this.lastError = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
            this.stateRef.set(NativePlayerBackendSnapshot.copy(this.stateRef.get(), false, false, 0.0f, 0.0f, false, false, this.lastError, 0L, 0L, 67076095));
            Log.e(
                "NativePlayerCore",
                "MpvBackend setVideoFitMode failed coreId=" + this.coreId + " playerInstanceId=" + this.playerInstanceId + " backendInstanceId=" + this.backendInstanceId + " bridgeInstanceId=" + this.core.bridgeInstanceId + " error=" + this.lastError,
                error
            );
            invokeCallback();
            throw error;
        }
    }

    @Override
    public final void clearMedia(String reason) {
        // Unlike most controls, this returns silently after release instead of throwing.
        if (this.released) {
            return;
        }
        // A new generation invalidates any first-frame mark from the previous media.
        this.generation += 1L;
        this.lastReportedGeneration = 0L;
        this.currentUrl = null;
        this.playing = false;
        this.lastError = null;
        this.stallTracker.reset();
        try {
            this.core.clearMedia(reason);
        } catch (RuntimeException error) {
            this.lastError = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
            this.stateRef.set(NativePlayerBackendSnapshot.copy(this.stateRef.get(), false, false, 0.0f, 0.0f, false, false, this.lastError, 0L, 0L, 67076095));
            Log.e(
                "NativePlayerCore",
                "MpvBackend clearMedia failed coreId=" + this.coreId + " playerInstanceId=" + this.playerInstanceId + " backendInstanceId=" + this.backendInstanceId + " bridgeInstanceId=" + this.core.bridgeInstanceId + " error=" + this.lastError,
                error
            );
            invokeCallback();
            throw error;
        }
        // On success the snapshot is rebuilt from the host default, keeping the current speed,
        // volume, mute and loop settings, the new generation and a zeroed reported generation.
        this.stateRef.set(
            NativePlayerBackendSnapshot.copy(
                FlutterHostTracker.defaultSnapshot(),
                false,
                false,
                this.speed,
                this.volume,
                this.muted,
                this.looping,
                null,
                this.generation,
                this.lastReportedGeneration,
                41927647
            )
        );
        invokeCallback();
    }

    @Override
    public final String getBackendName() {
        return "mpv";
    }

    @Override
    public final void reportError(int level, String pressure, boolean critical) {
        // Only the pressure string reaches the core; on success nothing is published and the
        // callback is not notified.
        checkNotReleased();
        try {
            this.core.reconfigureCache(pressure);
        } catch (RuntimeException error) {
            this.lastError = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
            this.stateRef.set(NativePlayerBackendSnapshot.copy(this.stateRef.get(), false, false, 0.0f, 0.0f, false, false, this.lastError, 0L, 0L, 67076095));
            Log.e(
                "NativePlayerCore",
                "MpvBackend applyMemoryPressure failed coreId=" + this.coreId + " playerInstanceId=" + this.playerInstanceId + " backendInstanceId=" + this.backendInstanceId + " bridgeInstanceId=" + this.core.bridgeInstanceId + " error=" + this.lastError,
                error
            );
            invokeCallback();
            throw error;
        }
    }

    @Override
    public final void setSpeed(float speed) {
        checkNotReleased();
        float resolvedSpeed;
        // Non-finite values fall back to normal speed; finite ones are floored at 0.1.
        if (Math.abs(speed) <= Float.MAX_VALUE) {
            // Example: 0.05 resolves to 0.1 and 2.0 stays 2.0; there is no upper bound.
            resolvedSpeed = 0.1f;
            if (!(speed < 0.1f)) {
                resolvedSpeed = speed;
            }
        } else {
            resolvedSpeed = 1.0f;
        }
        this.speed = resolvedSpeed;
        try {
            this.core.setSpeed(this.speed);
        } catch (RuntimeException error) {
            this.lastError = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
            this.stateRef.set(NativePlayerBackendSnapshot.copy(this.stateRef.get(), false, false, 0.0f, 0.0f, false, false, this.lastError, 0L, 0L, 67076095));
            Log.e(
                "NativePlayerCore",
                "MpvBackend setSpeed failed coreId=" + this.coreId + " playerInstanceId=" + this.playerInstanceId + " backendInstanceId=" + this.backendInstanceId + " bridgeInstanceId=" + this.core.bridgeInstanceId + " error=" + this.lastError,
                error
            );
            invokeCallback();
            throw error;
        }
        updateState();
        invokeCallback();
    }

    @Override
    public final boolean supportsSurfaceReplacement() {
        return this.available;
    }

    @Override
    public final void openWithRetry(NativePlayerOpenRequest request) {
        // Every cached setting is overwritten from the request before the core is touched, so an
        // open that fails still leaves them holding the request's values.
        checkNotReleased();
        // New generation for the new media; the first-frame mark starts over at 0.
        this.generation += 1L;
        this.lastReportedGeneration = 0L;
        this.currentUrl = request.url;
        // Same clamp as setVolume, applied to the requested volume.
        float requestVolume = request.volume;
        this.volume = Math.abs(requestVolume) <= Float.MAX_VALUE
            ? (requestVolume < 0.0f ? 0.0f : (requestVolume > 1.0f ? 1.0f : requestVolume))
            : 1.0f;
        this.muted = request.muted;
        this.looping = request.looping;
        float requestSpeed = request.playbackSpeed;
        // Same resolution as setSpeed: a non-finite value keeps 1.0, and finite values below 0.1
        // become 0.1.
        float resolvedSpeed = 1.0f;
        if (Math.abs(requestSpeed) <= Float.MAX_VALUE) {
            resolvedSpeed = 0.1f;
            if (!(requestSpeed < 0.1f)) {
                resolvedSpeed = requestSpeed;
            }
        }
        this.speed = resolvedSpeed;
        this.playing = request.playWhenReady;
        this.lastError = null;
        this.stallTracker.reset();
        try {
            // Headers, volume, mute, loop and speed are applied before loadFile under one hold of
            // the core's monitor, so buildSnapshot sees either none or all of the new
            // configuration.
            synchronized (this.core) {
                this.core.setHttpHeaders(request.userAgent, request.headers);
                this.core.setVolume(this.volume);
                this.core.setMuted(this.muted);
                this.core.setLooping(this.looping);
                this.core.setSpeed(this.speed);
                this.core.loadFile(request.initialPositionMs, request.url, request.playWhenReady);
            }
        } catch (RuntimeException error) {
            this.lastError = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
            this.stateRef.set(NativePlayerBackendSnapshot.copy(this.stateRef.get(), false, false, 0.0f, 0.0f, false, false, this.lastError, 0L, 0L, 67076095));
            Log.e(
                "NativePlayerCore",
                "MpvBackend open failed coreId=" + this.coreId + " playerInstanceId=" + this.playerInstanceId + " backendInstanceId=" + this.backendInstanceId + " bridgeInstanceId=" + this.core.bridgeInstanceId + " error=" + this.lastError,
                error
            );
            invokeCallback();
            throw error;
        }
        long initialPositionMs = request.initialPositionMs;
        // A negative start position is shown as 0, for example -500 gives 0, and is passed twice
        // to the provisional snapshot; the boolean beside it tests the raw request value.
        long startPositionMs = initialPositionMs < 0L ? 0L : initialPositionMs;
        // Publishes a provisional snapshot at once, so readers see the new URL and start position
        // before the first sampled refresh.
        this.stateRef.set(
            NativePlayerBackendSnapshot.copy(
                SnapshotMapper.toBackendSnapshot(this.currentUrl, this.playing, new NativeMpvSnapshot(startPositionMs, startPositionMs, !this.playing, initialPositionMs > 0L, null, 14336), this.speed, this.volume, this.muted, this.looping, this.lastError, 0L, null),
                false,
                false,
                0.0f,
                0.0f,
                false,
                false,
                null,
                this.generation,
                this.lastReportedGeneration,
                41943039
            )
        );
        invokeCallback();
    }

    @Override
    public final NativePlayerBackendSnapshot getPlaybackInfo() {
        return this.stateRef.get();
    }

    @Override
    public final void seekTo(long positionMs) {
        checkNotReleased();
        try {
            this.core.seekTo(positionMs);
        } catch (RuntimeException error) {
            this.lastError = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
            this.stateRef.set(NativePlayerBackendSnapshot.copy(this.stateRef.get(), false, false, 0.0f, 0.0f, false, false, this.lastError, 0L, 0L, 67076095));
            Log.e(
                "NativePlayerCore",
                "MpvBackend seekTo failed coreId=" + this.coreId + " playerInstanceId=" + this.playerInstanceId + " backendInstanceId=" + this.backendInstanceId + " bridgeInstanceId=" + this.core.bridgeInstanceId + " error=" + this.lastError,
                error
            );
            invokeCallback();
            throw error;
        }
        // Reset only after a successful seek, so the jump in position is not judged against the
        // old stall window.
        this.stallTracker.reset();
        invokeCallback();
    }

    @Override
    public final void detachSurface(Surface surface, String ownerKey) {
        // Like clearMedia, this returns silently after release.
        if (this.released) {
            return;
        }
        try {
            this.core.detachSurface(ownerKey);
        } catch (RuntimeException error) {
            this.lastError = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
            this.stateRef.set(NativePlayerBackendSnapshot.copy(this.stateRef.get(), false, false, 0.0f, 0.0f, false, false, this.lastError, 0L, 0L, 67076095));
            Log.e(
                "NativePlayerCore",
                "MpvBackend detachSurface failed coreId=" + this.coreId + " playerInstanceId=" + this.playerInstanceId + " backendInstanceId=" + this.backendInstanceId + " bridgeInstanceId=" + this.core.bridgeInstanceId + " error=" + this.lastError,
                error
            );
            invokeCallback();
            throw error;
        }
    }

    @Override
    public final void setMuted(boolean muted) {
        checkNotReleased();
        this.muted = muted;
        try {
            this.core.setMuted(muted);
        } catch (RuntimeException error) {
            this.lastError = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
            this.stateRef.set(NativePlayerBackendSnapshot.copy(this.stateRef.get(), false, false, 0.0f, 0.0f, false, false, this.lastError, 0L, 0L, 67076095));
            Log.e(
                "NativePlayerCore",
                "MpvBackend setMuted failed coreId=" + this.coreId + " playerInstanceId=" + this.playerInstanceId + " backendInstanceId=" + this.backendInstanceId + " bridgeInstanceId=" + this.core.bridgeInstanceId + " error=" + this.lastError,
                error
            );
            invokeCallback();
            throw error;
        }
        updateState();
        invokeCallback();
    }

    /**
     * Builds a fresh snapshot from the core and the stall state but does not store it;
     * refreshState publishes the result.
     */
    public final NativePlayerBackendSnapshot buildSnapshot() {
        NativeMpvPlayer core = this.core;
        NativeMpvSnapshot snapshot;
        // The generation is read before sampling and compared again at the end, so an open or
        // clear in between cannot get the first frame marked for the wrong media.
        long snapshotGeneration = this.generation;
        synchronized (core) {
            // A released core yields a placeholder snapshot with zero positions.
            if (core.released) {
                snapshot = new NativeMpvSnapshot(0L, 0L, true, false, null, 8192);
            } else {
                OpenRequest pendingOpen = (OpenRequest) core.pendingLoadHolder.b;
                // While an OpenRequest is pending, the snapshot echoes its position and reports
                // paused when it will not start on its own, without reading player properties.
                if (pendingOpen != null) {
                    long positionMs = pendingOpen.positionMs;
                    snapshot = new NativeMpvSnapshot(positionMs, positionMs, !pendingOpen.playWhenReady, false, core.startupError, 8192);
                } else {
                    NativeMpvBridgeNative bridge = NativeMpvBridgeNative.INSTANCE;
                    double rawPosition = bridge.n14(core.nativeHandle, "time-pos");
                    long positionMs;
                    // Non-finite, zero or negative readings become 0; otherwise seconds are scaled
                    // to milliseconds and rounded, so 12.3456 gives 12346.
                    if (Math.abs(rawPosition) <= Double.MAX_VALUE && rawPosition > 0.0) {
                        positionMs = Math.round(rawPosition * 1000.0);
                    } else {
                        positionMs = 0L;
                    }
                    double rawDuration = bridge.n14(core.nativeHandle, "duration");
                    long durationMs;
                    if (Math.abs(rawDuration) <= Double.MAX_VALUE && rawDuration > 0.0) {
                        durationMs = Math.round(rawDuration * 1000.0);
                    } else {
                        durationMs = 0L;
                    }
                    Long cacheTimeMs = NativeMpvPlayer.secondsToMillis(bridge.n14(core.nativeHandle, "demuxer-cache-time"));
                    Long cacheDurationMs = NativeMpvPlayer.secondsToMillis(bridge.n14(core.nativeHandle, "demuxer-cache-duration"));
                    // Prefer the absolute cache end; otherwise derive it from the cached duration ahead.
                    long effectiveBufferedMs;
                    if (cacheTimeMs != null) {
                        effectiveBufferedMs = cacheTimeMs;
                    } else if (cacheDurationMs != null) {
                        effectiveBufferedMs = cacheDurationMs + positionMs;
                    } else {
                        effectiveBufferedMs = positionMs;
                    }
                    // The buffered end is clamped to at least the position and at most a known
                    // duration; for example, position 10000 with only a cached duration of 5000
                    // gives 15000, which becomes 12000 when the duration is 12000.
                    if (effectiveBufferedMs < positionMs) {
                        effectiveBufferedMs = positionMs;
                    }
                    if (durationMs > 0L && effectiveBufferedMs > durationMs) {
                        effectiveBufferedMs = durationMs;
                    }
                    long handle = core.nativeHandle;
                    long cacheStateInt = bridge.n15(handle, "cache-buffering-state");
                    int cachePercent;
                    // Long.MIN_VALUE from the integer reading means no integer value was
                    // available, so the floating reading is tried; either way the result is
                    // clamped to 0..100, so 140 becomes 100.
                    if (cacheStateInt != Long.MIN_VALUE) {
                        int value = (int) cacheStateInt;
                        cachePercent = value < 0 ? 0 : (value > 100 ? 100 : value);
                    } else {
                        double cacheStateF = bridge.n14(handle, "cache-buffering-state");
                        if (Math.abs(cacheStateF) <= Double.MAX_VALUE) {
                            int value = (int) Math.round(cacheStateF);
                            cachePercent = value < 0 ? 0 : (value > 100 ? 100 : value);
                        } else {
                            cachePercent = 0;
                        }
                    }
                    VideoSize videoSize = core.getVideoSize();
                    long renderedFrames;
                    // Frames count only when a render context is in use; a negative count is
                    // treated as 0.
                    if (!core.useRenderContext || (renderedFrames = bridge.n21(core.nativeHandle)) < 0L) {
                        renderedFrames = 0L;
                    }
                    // contextRendered needs the render context and a frame count above
                    // core.playbackPositionUs; the first time it holds, the core's anchorPending
                    // flag is latched on while the core's monitor is still held.
                    boolean contextRendered = core.useRenderContext && renderedFrames > core.playbackPositionUs;
                    if (contextRendered && !core.anchorPending) {
                        core.anchorPending = true;
                    }
                    int videoWidth = videoSize.width;
                    int videoHeight = videoSize.height;
                    boolean paused = bridge.n16(core.nativeHandle, "pause");
                    boolean fileLoaded = core.ended;
                    boolean pausedForCache = bridge.n16(core.nativeHandle, "paused-for-cache");
                    // seeking and eofReached each combine a core-side flag with the player's own
                    // property, so either source can set them.
                    boolean seeking = core.seekPending || bridge.n16(core.nativeHandle, "seeking");
                    boolean eofReached = core.idle || bridge.n16(core.nativeHandle, "eof-reached");
                    String errorMessage = core.startupError;
                    long networkBitrateBps = 0L;
                    // Bitrate is reported only when core.ended is set and the video rate is finite
                    // and positive; an unusable audio rate adds nothing, and 2000000 plus 128000
                    // gives 2128000.
                    if (core.ended) {
                        double videoBitrate = bridge.n14(core.nativeHandle, "video-bitrate");
                        double audioBitrate = bridge.n14(core.nativeHandle, "audio-bitrate");
                        if (Math.abs(videoBitrate) <= Double.MAX_VALUE && !(videoBitrate <= 0.0)) {
                            double totalBitrate = videoBitrate
                                + (!(Math.abs(audioBitrate) <= Double.MAX_VALUE) || !(audioBitrate > 0.0) ? 0.0 : audioBitrate);
                            if (Math.abs(totalBitrate) <= Double.MAX_VALUE) {
                                networkBitrateBps = Math.round(totalBitrate);
                            }
                        }
                    }
                    snapshot = new NativeMpvSnapshot(positionMs, durationMs, effectiveBufferedMs,
                        videoWidth, videoHeight, paused, fileLoaded, pausedForCache, seeking,
                        eofReached, cachePercent, contextRendered, errorMessage,
                        networkBitrateBps);
                }
            }
        }

        // Shared fields are read once into locals, so the stall decision works from one view even
        // if controls change them concurrently.
        StallTracker tracker = this.stallTracker;
        String url = this.currentUrl;
        boolean playing = this.playing;
        String error = this.lastError;
        // elapsedRealtime is monotonic, so stall durations are not affected by wall-clock changes.
        long now = SystemClock.elapsedRealtime();
        String sourceUrl = this.currentUrl;
        // Local proxy sources are expected to recover faster, so they get a shorter stall threshold.
        long stallThresholdMs = sourceUrl != null && (sourceUrl.startsWith("http://127.0.0.1") || sourceUrl.startsWith("http://localhost"))
            ? 4000L : 8000L;
        // Tracking is dropped whenever playback is not expected to progress: no URL, not playing,
        // an error, file not loaded, seeking, or end of file reached.
        synchronized (tracker) {
            if (url == null || !playing || error != null || !snapshot.fileLoaded || snapshot.seeking || snapshot.eofReached) {
                tracker.reset();
            } else {
                Long lastPositionMs = (Long) tracker.lastPositionMs;
                long positionMs = snapshot.positionMs;
                // No previous sample, or a move of more than 500 ms since the last one, counts as
                // progress.
                if (lastPositionMs == null || Math.abs(positionMs - lastPositionMs.longValue()) > 500L) {
                    // Playback moved: restart stall tracking.
                    tracker.lastPositionMs = positionMs;
                    tracker.stallStartMs = null;
                    tracker.reportedStallStartMs = null;
                } else {
                    // Position has barely moved; it stays a stall candidate unless the cache looks
                    // healthy.
                    tracker.lastPositionMs = positionMs;
                    long bufferedAheadMs = snapshot.bufferedPositionMs - snapshot.positionMs;
                    int cachePercent = snapshot.cacheBufferingPercent;
                    // Healthy means not paused for cache, a cache percent outside 1..99, and more
                    // than 750 ms buffered ahead; if any of these fails, the stall clock starts or
                    // keeps running.
                    if (!snapshot.pausedForCache && (1 > cachePercent || cachePercent >= 100) && bufferedAheadMs > 750L) {
                        tracker.stallStartMs = null;
                        tracker.reportedStallStartMs = null;
                    } else {
                        Long stallStart = (Long) tracker.stallStartMs;
                        long stallStartMs;
                        if (stallStart != null) {
                            stallStartMs = stallStart;
                        } else {
                            stallStartMs = now;
                        }
                        tracker.stallStartMs = stallStartMs;
                        long stalledForMs = now - stallStartMs;
                        // Example for a remote URL: a stall that starts at now=50000 reaches the
                        // 8000 ms threshold at now=58000, stallCount goes up, and the reason reads
                        // native_mpv_stalled_without_progress:8000ms:positionMs=10000:bufferedMs=10300
                        // for those values.
                        if (stalledForMs >= stallThresholdMs) {
                            Long reported = (Long) tracker.reportedStallStartMs;
                            // Report each stall only once.
                            if (reported == null || reported.longValue() != stallStartMs) {
                                tracker.reportedStallStartMs = stallStartMs;
                                tracker.stallCount += 1L;
                                String reason = "native_mpv_stalled_without_progress:" + stalledForMs + "ms:positionMs=" + positionMs
                                    + ":bufferedMs=" + snapshot.bufferedPositionMs;
                                tracker.lastStallId = tracker.stallCount;
                                tracker.lastStallReason = reason;
                            }
                        }
                    }
                }
            }
        }

        // The tracker's latest stall id and reason go into every sample, and each new report
        // raises the id because it comes from stallCount.
        NativePlayerBackendSnapshot state = SnapshotMapper.toBackendSnapshot(this.currentUrl, this.playing, snapshot, this.speed,
            this.volume, this.muted, this.looping, this.lastError, tracker.lastStallId, (String) tracker.lastStallReason);
        // Marking needs media, not ended, a non-zero video size, a frame rendered since open, an
        // unchanged generation and no earlier mark for that generation.
        if (state.mediaUrl != null && !state.isEnded) {
            NativeVideoSize videoSize = state.videoSize;
            // Remember the generation in which the first frame was rendered.
            if (videoSize.width > 0 && videoSize.height > 0 && snapshot.hasRenderedFrameSinceOpen && this.generation == snapshotGeneration && this.lastReportedGeneration != snapshotGeneration) {
                this.lastReportedGeneration = snapshotGeneration;
            }
        }
        // The final copy stamps the current generation pair onto the mapped state.
        return NativePlayerBackendSnapshot.copy(state, false, false, 0.0f, 0.0f, false, false, null, this.generation, this.lastReportedGeneration, 41943039);
    }

    /**
     * All notifications go through here, so nothing reaches the callback after release.
     */
    public final void invokeCallback() {
        if (!this.released) {
            this.callback.invoke();
        }
    }

    /**
     * The exception message carries the three ids, so a use-after-release can be traced to a
     * specific instance.
     */
    public final void checkNotReleased() {
        if (this.released) {
            throw new IllegalStateException(
                "MpvBackend already released coreId=" + this.coreId + " playerInstanceId=" + this.playerInstanceId + " backendInstanceId=" + this.backendInstanceId
            );
        }
    }

    /**
     * Intended for background sampling: errors are recorded into the snapshot instead of being
     * thrown, and are ignored once the backend is released.
     */
    public final void refreshState() {
        if (this.released) {
            return;
        }
        try {
            this.stateRef.set(buildSnapshot());
            // Notifies after every successful sample, even when nothing changed.
            invokeCallback();
        } catch (RuntimeException error) {
            if (!this.released) {
                this.lastError = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
                this.stateRef.set(NativePlayerBackendSnapshot.copy(this.stateRef.get(), false, false, 0.0f, 0.0f, false, false, this.lastError, 0L, 0L, 67076095));
            }
        }
    }

    public final void scheduleRefresh(long delayMs) {
        // Skipped once released or shut down; the catch covers a shutdown that happens between
        // this check and the schedule call.
        if (this.released || this.scheduler.isShutdown()) {
            return;
        }
        try {
            // Queues one TaskRunnable to run after delayMs on the scheduler's single thread.
            this.scheduler.schedule(new TaskRunnable(2, this), delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException exception) {
            // The scheduler was shut down concurrently; nothing left to schedule.
        }
    }

    /**
     * Derives the flags from the cached snapshot without sampling the core: isPlaying needs a
     * media URL, playing set, and neither ended nor buffering, so after play() during buffering it
     * stays false until a refresh clears buffering.
     */
    public final void updateState() {
        NativePlayerBackendSnapshot previous = this.stateRef.get();
        boolean isPlaying = previous.mediaUrl != null && this.playing && !previous.isEnded && !previous.isBuffering;
        this.stateRef.set(
            NativePlayerBackendSnapshot.copy(previous, isPlaying, this.playing, this.speed, this.volume, this.muted, this.looping, this.lastError, 0L, 0L, 67060687)
        );
    }
}
