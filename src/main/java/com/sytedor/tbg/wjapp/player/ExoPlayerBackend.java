/*
 * Adapts a Media3 ExoPlayer to the PlaybackBackend interface. The player is created lazily by
 * openMediaInternal and torn down by releaseSession, so one backend can run many player sessions.
 * Opening media increments mediaGeneration, builds a media source through MediaSources, stores it
 * in MediaSourceTracker and hands it to the player. getPlaybackInfo turns player state into a
 * NativePlayerBackendSnapshot. Video is decoded into a persistent surface owned by
 * ExoPlayerVideoOutput, and work for it is posted to its render thread. After releaseWithReason
 * sets released, most public calls throw through checkNotReleased, while clearMedia, detachSurface
 * and reportError return without acting.
 */
package com.sytedor.tbg.wjapp.player;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Timeline;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.SystemHandlerWrapper;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.ExoPlayerImplInternal;
import androidx.media3.exoplayer.PlaybackInfo;
import androidx.media3.exoplayer.PlaylistTimeline;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ShuffleOrder;
import androidx.media3.exoplayer.source.ShuffleOrder.DefaultShuffleOrder;
import decoder.DecoderPolicy;
import app.foreground.DispatchTask;
import dispatch.MediaSourceTracker;
import app.foreground.MethodReference;
import app.foreground.DispatchTask4;
import gate.RequestGate;
import jobs.TaskRunnable;
import app.util.QueryBase;
import media.MediaSources;
import policy.ForwardingPolicy;
import runtime.Housekeeping;
import app.fetch.AdaptiveLoadControl;
import app.fetch.ByteArrayPool;
import streaming.CacheLease;
import app.fetch.SegmentBufferMonitor;
import app.fetch.DiagnosticsLogger;
import app.fetch.SegmentPrefetcher;
import app.fetch.CancelScope;
import support.Components;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.Choreographer;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import com.google.common.collect.ImmutableList;
import kotlin.NoWhenBranchMatchedException;

public final class ExoPlayerBackend implements PlaybackBackend {
    /**
     * Shared by every backend in the process; each constructor takes the next value, so the first
     * backend gets id 1.
     */
    public static final AtomicLong backendIdCounter = new AtomicLong(1L);
    /**
     * Each player built in openMediaInternal takes the next value, starting at 1; releaseSession
     * sets sessionId to 0, a value this counter never hands out, so a released session can never
     * match a live one.
     */
    public static final AtomicLong sessionIdCounter = new AtomicLong(1L);
    public final Context appContext;
    public AdaptiveLoadControl loadControl;
    public Components codecSelector;
    public final MediaSourceTracker sourceTracker;
    /**
     * Increased on every open, every clearMedia and on release; flushPipeline runs only when the
     * generation it was given still equals this value, so work queued for earlier media does
     * nothing.
     */
    public long mediaGeneration;
    public final Handler handler;
    public final DecoderPolicy decoderPolicy;
    /**
     * Non-null only from player creation in openMediaInternal until releaseSession; play, pause,
     * seek and the setters return early while it is null.
     */
    public ExoPlayerImpl player;
    public long sessionId;
    public PlayerEventListener playerListener;
    public DecoderTrackingListener sessionListener;
    /**
     * Reset to 0 on every open and on a resetting clear, and copied into every snapshot.
     */
    public long lastPositionMs;
    public DiagnosticsLogger diagnostics;
    public final long coreId;
    public final long backendInstanceId;
    /**
     * Stored even when there is no player so snapshots can report it; openMediaInternal overwrites
     * it from each request.
     */
    public boolean looping;
    public boolean muted;
    public final ExoPlayerVideoOutput renderThreadBridge;
    public String currentUrl;
    /**
     * Kept within 0 to 1 by openMediaInternal and setVolume; muting leaves it unchanged and sends
     * 0 to the player instead, so unmuting restores this level.
     */
    public float volume;
    /**
     * Reset to an error kind of NONE on open and on a resetting clear; its fields are copied into
     * snapshots.
     */
    public NativePlayerErrorInfo playbackInfo;
    /**
     * Holds the url and start position of an open that has not reached READY or ENDED yet;
     * getPlaybackInfo reports it in place of the player's position and clears it once the player
     * gets past loading.
     */
    public PendingStart pendingSeek;
    public String pendingError;
    /**
     * Surface and owner from the last attachSurface; detachSurface only acts when both match, and
     * a repeat attach with the same pair only updates the size.
     */
    public Surface surface;
    public String surfaceOwner;
    /**
     * True once the persistent decoder surface has been set on the current player; cleared
     * whenever a player is created or released so the next ensureDecoderSurface call attaches it
     * again.
     */
    public boolean surfaceAttached;
    public boolean released;
    public final long playerInstanceId;
    public final NativePlayerCallback onStateChanged;
    public final F2.Z_2 rendererFactory;

    /**
     * Sets up state that lasts for the whole backend: the application context, a first load
     * control, the source tracker, a main-looper handler, the decoder policy and the video output
     * with its fence logger. No player is created here; the first open creates one.
     */
    public ExoPlayerBackend(Context context, long coreId, long playerInstanceId, NativePlayerCallback onStateChanged, F2.Z_2 rendererFactory) {
        this.coreId = coreId;
        this.playerInstanceId = playerInstanceId;
        this.onStateChanged = onStateChanged;
        this.rendererFactory = rendererFactory;
        this.backendInstanceId = backendIdCounter.getAndIncrement();
        appContext = context.getApplicationContext();
        // Computed here and again for each new player and after each session release, so every
        // player starts with a fresh load control.
        loadControl = QueryBase.computeTimeouts(appContext);
        volume = 1.0F;
        playbackInfo = new NativePlayerErrorInfo(NativePlayerErrorKind.NONE, null, null, 30);
        diagnostics = DiagnosticsLogger.shared;
        this.sourceTracker = new MediaSourceTracker(appContext, 17);
        // Bound to the main looper; openMediaInternal posts its delayed media-change tasks here.
        handler = new Handler(Looper.getMainLooper());
        appContext.getFilesDir();
        decoderPolicy = new DecoderPolicy(handler);
        appContext.getApplicationContext();
        GlSwapMode glSwapMode = GlSwapMode.OFF;
        androidx.lifecycle.m_2 gpuStatsTracker = new androidx.lifecycle.m_2(7, glSwapMode);
        long backendInstanceId = this.backendInstanceId;
        PlaybackFrameFenceLogger fenceLogger = new PlaybackFrameFenceLogger(gpuStatsTracker, coreId, playerInstanceId, backendInstanceId);
        if (gpuStatsTracker.s()) {
            fenceLogger.toLogString();
        }
        this.renderThreadBridge = new ExoPlayerVideoOutput(
                coreId,
                playerInstanceId,
                backendInstanceId,
                fenceLogger,
                new DeferredAction(0, this));
    }

    /**
     * Returns true only while the backend is live and both the given player and session id are the
     * current ones. releaseSession nulls the player and sets the id to 0, so a check made with an
     * old player and id pair fails after any release or reopen.
     */
    public final boolean isCurrentSession(ExoPlayer candidate, long candidateSessionId) {
        return !this.released && this.player == candidate && this.sessionId == candidateSessionId;
    }

    @Override
    public final void openWithRetry(NativePlayerOpenRequest request) {
        // Fails with IllegalStateException on a released backend before any decoder state changes.
        checkNotReleased();
        DecoderPolicy policy = this.decoderPolicy;
        // Records whether the previous player was forced onto software decoding before the
        // preference is reset below.
        boolean wasSoftwareOnly = (DecoderPreference) policy.preference == DecoderPreference.SOFTWARE_ONLY;
        policy.preference = DecoderPreference.HARDWARE_PREFERRED;
        policy.detectedType = DecoderType.UNKNOWN;
        policy.fallbackAttempted = false;
        policy.fallbackActive = false;
        // The renderer selector reads the decoder preference only when a player is built, so a
        // player built for software-only decoding has to be released for the hardware preference
        // to take effect on this open.
        if (wasSoftwareOnly) {
            releaseSession("decoderPreferenceResetForExternalOpen");
        }
        openMediaInternal(request);
    }

    /**
     * Creates a player if none exists, resets per-media state, stops and empties the player,
     * builds a new media source and hands it to the player with the requested start position. The
     * generation computed here tags every delayed task and flush it schedules. A RuntimeException
     * from source creation is rethrown after the bundle's lease, audio component and gate are
     * cleaned up.
     */
    public final void openMediaInternal(NativePlayerOpenRequest request) {
        DecoderPolicy policy = this.decoderPolicy;
        policy.request = request;
        Context context = this.appContext;
        ExoPlayerImpl exoPlayer = this.player;
        // A new player is built only when none is alive; later opens reuse it and only swap the
        // media.
        if (exoPlayer == null) {
            loadControl = QueryBase.computeTimeouts(context);
            DecoderPreference forcedDecoderPreference = (DecoderPreference) this.decoderPolicy.preference;
            SinkDiagnosticsListener sinkDiagnosticsListener = new SinkDiagnosticsListener(this);
            Components selector = this.codecSelector = new Components(forcedDecoderPreference, sinkDiagnosticsListener);
            // The factory refers back to this class's createExoAudioSink method, which the
            // renderers factory calls when it needs an audio sink.
            AudioSinkFactoryFunction audioSinkFactory = new AudioSinkFactoryFunction(3, this, ExoPlayerBackend.class, "createExoAudioSink",
                    "createExoAudioSink(Landroid/content/Context;ZZ)Landroidx/media3/exoplayer/audio/AudioSink;", 0, 0);
            AudioSinkRenderersFactory renderersFactory = new AudioSinkRenderersFactory(context, selector, audioSinkFactory);
            RenderersFactory rendererFactoryBuilder = renderersFactory;
            MediaSource.Factory mediaSourceFactory = new DefaultMediaSourceFactory(context);
            ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(context, rendererFactoryBuilder, mediaSourceFactory);
            playerBuilder.setLoadControl(this.loadControl);
            exoPlayer = (ExoPlayerImpl) playerBuilder.build();
            // Content type 3 is Media3's movie content type; passing true lets the player handle
            // audio focus itself.
            exoPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(3).build(), true);
            // The session id is taken before the listeners are built so that they carry the same
            // id as the session they belong to.
            long nextSessionId = sessionIdCounter.getAndIncrement();
            this.player = exoPlayer;
            this.sessionId = nextSessionId;
            this.surfaceAttached = false;
            PlayerEventListener playerEventListener = this.playerListener = new PlayerEventListener(this, exoPlayer, nextSessionId);
            DecoderTrackingListener decoderTrackingListener = this.sessionListener = new DecoderTrackingListener(this, exoPlayer, nextSessionId);
            // Both listeners are added here and removed again in releaseSession.
            exoPlayer.listeners.add(playerEventListener);
            DefaultAnalyticsCollector analyticsCollector = exoPlayer.analyticsCollector;
            analyticsCollector.listeners.add(decoderTrackingListener);
            // Attaches the persistent decoder surface straight away, so the new player has a video
            // output before any media is set.
            ensureDecoderSurface("mediaSession:open");
        }
        String previousUrl = this.currentUrl;
        // False on the first open, because there is no previous url, and when the same url is
        // opened again; only a real change schedules the extra flushes below.
        boolean urlChanged = previousUrl != null && !previousUrl.equals(request.url);
        long generation = this.mediaGeneration + 1L;
        this.mediaGeneration = generation;
        this.lastPositionMs = 0L;
        DiagnosticsLogger diagnostics = this.diagnostics = request.firstFrameDiagnostics;
        diagnostics.logRedacted("coreId=" + this.coreId + " playerInstanceId=" + this.playerInstanceId + " backendInstanceId=" + this.backendInstanceId
                + " mediaGen=" + generation + " urlHash=" + request.url.hashCode() + " initialPositionMs=" + request.initialPositionMs
                + " playWhenReady=" + request.playWhenReady + " headerKeys=" + request.headers.keySet());
        this.currentUrl = request.url;
        float requestedVolume = request.volume;
        // Clamps to 0 to 1, and NaN or infinite input becomes 1; for example, -0.5 gives 0 and 1.7
        // gives 1.
        this.volume = Math.abs(requestedVolume) <= Float.MAX_VALUE ? Math.min(Math.max(requestedVolume, 0.0F), 1.0F) : 1.0F;
        this.muted = request.muted;
        this.looping = request.looping;
        this.pendingError = null;
        this.playbackInfo = new NativePlayerErrorInfo(NativePlayerErrorKind.NONE, null, null, 30);
        String url = request.url;
        long initialPositionMs = request.initialPositionMs;
        // A negative start position is stored as 0 so the pending snapshot never reports a
        // negative position.
        pendingSeek = new PendingStart(url, initialPositionMs < 0L ? 0L : initialPositionMs);
        // Passing false stops the player and removes its queued items but keeps the url, volume
        // and pending start set just above.
        clearMediaInternal("open:" + url.hashCode(), false);
        if (urlChanged) {
            // This flush runs at once because the generation still matches; the two tasks posted
            // at 250 ms and 1500 ms carry the same generation and the change reason.
            flushPipeline(generation);
            String changeReason = "mediaChange:" + previousUrl.hashCode() + "->" + request.url.hashCode();
            Iterator<Long> it = Arrays.asList(250L, 1500L).iterator();
            while (it.hasNext()) {
                long delayMs = it.next();
                this.handler.postDelayed(new DeferredPlayerTask(this, changeReason, delayMs, generation), delayMs);
            }
        }
        ExoPlayerVideoOutput videoOutput = this.renderThreadBridge;
        // Both tasks are posted to the render thread only while the video output is live; they
        // carry the new generation and a 0 by 0 size with a ratio of 1.
        if (!videoOutput.released) {
            videoOutput.renderHandler.post(new FrameTimestampTask(videoOutput, generation, 0));
        }
        ExoPlayerVideoOutput sizeOutput = this.renderThreadBridge;
        if (!sizeOutput.released) {
            sizeOutput.renderHandler.post(new SurfaceSizeUpdate(sizeOutput, 0, 0, 1.0F));
        }
        // Repeat mode 1 repeats the current item and 0 turns repeating off.
        exoPlayer.setRepeatMode(this.looping ? 1 : 0);
        exoPlayer.setVolume(!this.muted ? this.volume : 0.0F);
        float requestedSpeed = request.playbackSpeed;
        float coercedSpeed = 1.0F;
        // NaN and infinite speeds fall back to 1.0 and anything below 0.1 is raised to 0.1; for
        // example, 0.05 becomes 0.1 and 2.0 is kept. There is no upper bound.
        if (Math.abs(requestedSpeed) <= Float.MAX_VALUE) {
            coercedSpeed = 0.1F;
            if (!(requestedSpeed < 0.1F)) {
                coercedSpeed = requestedSpeed;
            }
        }
        exoPlayer.setPlaybackParameters(new PlaybackParameters(coercedSpeed));

        MediaSourceTracker tracker = this.sourceTracker;
        DiagnosticsLogger sourceDiagnostics = this.diagnostics;
        AdaptiveLoadControl currentLoadControl = this.loadControl;
        long trackerCoreId = this.coreId;
        long trackerPlayerInstanceId = this.playerInstanceId;
        F2.Z_2 trackerRendererFactory = this.rendererFactory;
        tracker.log("replace-before-create");
        // Maps the streaming format to the source type used for the media item and source bundle.
        int ordinal = request.streamingFormat.ordinal();
        int sourceType;
        // Ordinal n becomes source type n + 1 for ordinals 0 to 3; any other ordinal throws
        // NoWhenBranchMatchedException before any source is built.
        if (ordinal != 0) {
            sourceType = 2;
            if (ordinal != 1) {
                if (ordinal != 2) {
                    if (ordinal != 3) {
                        throw new NoWhenBranchMatchedException();
                    }
                    sourceType = 4;
                } else {
                    sourceType = 3;
                }
            }
        } else {
            sourceType = 1;
        }
        MediaItem mediaItem = MediaSources.buildMediaItem(sourceType, request.url);
        NativeNodeProbeContext loadListener = request.nodeProbeContext;
        RequestGate requestGate;
        // A request gate is built only when the request carries a node probe context; otherwise
        // the bundle is created without one.
        if (loadListener != null) {
            PlayerEventsForwarder forwarder = new PlayerEventsForwarder(trackerRendererFactory, loadListener, trackerCoreId, trackerPlayerInstanceId, generation);
            ForwardingPolicy forwardingPolicy = new ForwardingPolicy((byte) 0, 14);
            requestGate = new RequestGate(forwarder, forwardingPolicy);
        } else {
            requestGate = null;
        }
        Context trackerContext = (Context) tracker.context;
        String sourceUrl = request.url;
        Map headers = request.headers;
        String userAgent = request.userAgent;
        Housekeeping.ensureInitialized(trackerContext);
        androidx.lifecycle.m_2 loadControlHolder = new androidx.lifecycle.m_2(22, currentLoadControl);
        Components sourceBundle = MediaSources.createSourceBundle(trackerContext, sourceUrl, sourceType, headers, userAgent, sourceDiagnostics,
                new SegmentBufferMonitor(loadControlHolder, sourceDiagnostics), requestGate);
        CacheLease cacheLease;
        MediaSourceTracker currentSource;
        MediaSource mediaSource;
        // If creating the source fails, the lease, audio component and gate from the bundle are
        // undone before rethrowing; the gate is closed under its own lock, and the tracker keeps
        // its previous source.
        try {
            mediaSource = ((DefaultMediaSourceFactory) sourceBundle.sourceFactory).createMediaSource(mediaItem);
            CancelScope audioComponent = (CancelScope) sourceBundle.audioComponent;
            RequestGate bundleGate = (RequestGate) sourceBundle.requestGate;
            cacheLease = (CacheLease) sourceBundle.cacheLease;
            currentSource = new MediaSourceTracker(mediaSource, audioComponent, bundleGate, cacheLease);
        } catch (RuntimeException e10) {
            CacheLease failedLease = (CacheLease) sourceBundle.cacheLease;
            if (failedLease != null) {
                failedLease.release();
            }
            CancelScope failedAudio = (CancelScope) sourceBundle.audioComponent;
            if (failedAudio != null) {
                failedAudio.cancel("media-source-create-error");
            }
            RequestGate failedGate = (RequestGate) sourceBundle.requestGate;
            if (failedGate != null) {
                synchronized (failedGate) {
                    failedGate.open = false;
                }
            }
            throw e10;
        }
        // The old tracked source is released only after the new one was built, so a failure above
        // leaves the previous source in place.
        tracker.releaseCurrent("media-source-replaced");
        tracker.current = currentSource;
        // A lease is bound to the player only when the bundle produced one; otherwise the binding
        // is cleared.
        tracker.binding = cacheLease != null ? new PlayerCacheLease(exoPlayer, cacheLease) : null;

        DiagnosticsLogger diagnosticsLogger = this.diagnostics;
        StreamType streamingFormat = request.streamingFormat;
        diagnosticsLogger.logRedacted("coreId=" + this.coreId + " playerInstanceId=" + this.playerInstanceId + " backendInstanceId=" + this.backendInstanceId
                + " mediaGen=" + generation + " streamingFormat=" + streamingFormat);
        try {
            long startPositionMs = request.initialPositionMs;
            long clampedStartMs = startPositionMs < 0L ? 0L : startPositionMs;
            exoPlayer.verifyApplicationThread();
            List sourceList = Collections.singletonList(mediaSource);
            exoPlayer.verifyApplicationThread();
            // A single-item playlist is set at index 0 with the clamped start position and
            // resetPosition false, so the player starts at that position rather than at 0.
            exoPlayer.setMediaSourcesInternal(sourceList, 0, clampedStartMs, false);
            exoPlayer.setPlayWhenReady(request.playWhenReady);
            exoPlayer.prepare();
        } catch (RuntimeException e10) {
            this.sourceTracker.log("exo-open-error");
            throw e10;
        }
        DiagnosticsLogger diagnosticsLogger2 = this.diagnostics;
        diagnosticsLogger2.logRedacted("coreId=" + this.coreId + " playerInstanceId=" + this.playerInstanceId + " backendInstanceId=" + this.backendInstanceId
                + " mediaGen=" + generation);
        Set headerKeys = request.headers.keySet();
        // Runs after the open, after every flush and after every memory report, so a buffer limit
        // lowered by those steps is brought back.
        this.loadControl.restoreBufferDuration();
        this.loadControl.allocator.allocatedBytes();
        Objects.toString(headerKeys);
    }

    /**
     * Detaches video, removes both listeners, resets the session fields and releases the player
     * and the tracked source. Without a player it only logs the reason.
     */
    public final void releaseSession(String reason) {
        ExoPlayerImpl exoPlayer = this.player;
        if (exoPlayer == null) {
            this.sourceTracker.log("session-release-without-player:" + reason);
            return;
        }
        Surface decoderSurface = this.renderThreadBridge.surface;
        // When the persistent surface is attached, the player's output is cleared only if it is
        // still that surface; when the surface is missing or not attached, the output is cleared
        // in every case.
        if (decoderSurface != null && this.surfaceAttached) {
            exoPlayer.verifyApplicationThread();
            if (decoderSurface == exoPlayer.videoOutput) {
                exoPlayer.verifyApplicationThread();
                exoPlayer.removeSurfaceCallbacks();
                exoPlayer.setVideoOutputInternal(null);
                exoPlayer.maybeNotifySurfaceSizeChanged(0, 0);
            }
        } else {
            exoPlayer.verifyApplicationThread();
            exoPlayer.removeSurfaceCallbacks();
            exoPlayer.setVideoOutputInternal(null);
            exoPlayer.maybeNotifySurfaceSizeChanged(0, 0);
        }
        // The player is nulled before it is released, so isCurrentSession fails for any callback
        // that arrives while the release runs.
        this.player = null;
        PlayerEventListener playerEventListener = this.playerListener;
        if (playerEventListener != null) {
            exoPlayer.verifyApplicationThread();
            exoPlayer.listeners.remove(playerEventListener);
        }
        this.playerListener = null;
        DecoderTrackingListener decoderTrackingListener = this.sessionListener;
        if (decoderTrackingListener != null) {
            exoPlayer.verifyApplicationThread();
            exoPlayer.analyticsCollector.listeners.remove(decoderTrackingListener);
        }
        this.sessionListener = null;
        // 0 is never issued by sessionIdCounter, so no listener holding an old id can match after
        // this.
        this.sessionId = 0L;
        this.codecSelector = null;
        this.decoderPolicy.detectedType = DecoderType.UNKNOWN;
        this.surfaceAttached = false;
        exoPlayer.release();
        this.sourceTracker.log("session-release:" + reason);
        this.sourceTracker.releaseCurrent("session-release");
        // The next player gets a fresh load control; this step is skipped once the backend itself
        // is released.
        if (!this.released) {
            this.loadControl = QueryBase.computeTimeouts(this.appContext);
        }
    }

    /**
     * Drops pooled buffer memory and reapplies the buffer target, but only for the current
     * generation and only while a player exists. A stale generation, for example one from a
     * delayed task queued before a later open, makes the call do nothing.
     */
    public final void flushPipeline(long generation) {
        if (!this.released && generation == this.mediaGeneration && this.player != null) {
            this.loadControl.allocator.allocatedBytes();
            AdaptiveLoadControl control = this.loadControl;
            ByteArrayPool allocator = control.allocator;
            int allocatedBefore = allocator.allocatedBytes();
            // The limit is changed under the allocator's monitor, and only when the allocator is
            // pooling; setting it to 0 is meant to release the memory held in the pool.
            synchronized (allocator) {
                if (allocator.pooling) {
                    allocator.setLimit(0);
                }
            }
            control.applyBufferTarget();
            Math.max(0, allocatedBefore - allocator.allocatedBytes());
            this.loadControl.allocator.allocatedBytes();
            this.loadControl.restoreBufferDuration();
        }
    }

    @Override
    public final void clearMedia(String reason) {
        if (this.released) {
            return;
        }
        // The generation is increased before the flush below, so the flush runs for the new value
        // and any delayed task tagged with the old one fails the check in flushPipeline.
        this.mediaGeneration += 1L;
        // Passing true also clears the url, the decoder request, the pending start, the pending
        // error and the error info; the player itself stays alive for the next open.
        clearMediaInternal(reason, true);
        this.sourceTracker.releaseCurrent("clear-media");
        "clearMedia:".concat(reason);
        flushPipeline(this.mediaGeneration);
    }

    /**
     * Sets the video output's persistent surface on the player once per player. If the surface
     * does not exist yet, a creation task is posted to the render thread and this thread waits up
     * to 2 seconds for it.
     */
    public final void ensureDecoderSurface(String reason) {
        try {
            if (!this.surfaceAttached) {
                ExoPlayerVideoOutput videoOutput = this.renderThreadBridge;
                Surface decoderSurface;
                if (videoOutput.released) {
                    decoderSurface = null;
                } else {
                    decoderSurface = videoOutput.surface;
                    if (decoderSurface == null) {
                        CountDownLatch latch = new CountDownLatch(1);
                        videoOutput.renderHandler.post(new DispatchTask4(videoOutput, reason, latch, 5));
                        // A timeout is only logged; the surface is read again below and may still
                        // be null.
                        if (!latch.await(2000L, TimeUnit.MILLISECONDS)) {
                            Log.e("ExoPlayerVideoOutput", "exo persistent decoder surface ensure timed out coreId=" + videoOutput.sessionId
                                    + " playerInstanceId=" + videoOutput.outputId + " backendInstanceId=" + videoOutput.groupId
                                    + " reason=" + reason);
                        }
                        decoderSurface = videoOutput.surface;
                    }
                }
                // Returning while surfaceAttached is still false lets a later call try again.
                if (decoderSurface == null) {
                    Log.e("NativePlayerCore", "ExoPlayerBackend persistent decoder surface unavailable coreId=" + this.coreId
                            + " playerInstanceId=" + this.playerInstanceId + " backendInstanceId=" + this.backendInstanceId + " reason=" + reason);
                    return;
                }
                ExoPlayerImpl exoPlayer = this.player;
                // Without a player, surfaceAttached stays false, so the next player picks up the
                // surface when it is created.
                if (exoPlayer != null) {
                    exoPlayer.setVideoSurface(decoderSurface);
                    this.surfaceAttached = true;
                }
            }
        } catch (Throwable t) {
            // Checked exceptions such as InterruptedException from the wait above are rethrown
            // unchanged, without being declared.
            throw sneakyThrow(t);
        }
    }

    /**
     * Builds one of three snapshots: the pending start while a new open is still loading, an idle
     * snapshot when there is no player, or the live player state with invalid values clamped to 0.
     */
    @Override
    public final NativePlayerBackendSnapshot getPlaybackInfo() {
        ExoPlayerImpl exoPlayer = this.player;
        PendingStart pending = this.pendingSeek;
        NativePlayerBackendSnapshot pendingSnapshot;
        if (pending == null || exoPlayer == null) {
            pendingSnapshot = null;
        } else {
            int state = exoPlayer.getPlaybackState();
            // States 3 and 4 are READY and ENDED. The pending snapshot is used only while the open
            // is still loading and no error is pending; otherwise pendingSeek is cleared for good.
            if (this.pendingError == null && state != 3 && state != 4) {
                int playbackState = exoPlayer.getPlaybackState();
                boolean playWhenReady = exoPlayer.getPlayWhenReady();
                exoPlayer.verifyApplicationThread();
                float speed = exoPlayer.playbackInfo.playbackParameters.speed;
                float currentVolume = this.volume;
                boolean muted = this.muted;
                boolean looping = this.looping;
                long mediaGeneration = this.mediaGeneration;
                long lastPositionMs = this.lastPositionMs;
                long positionMs = pending.positionMs;
                if (positionMs < 0L) {
                    positionMs = 0L;
                }
                String url = pending.url;
                NativeVideoSize emptySize = new NativeVideoSize(0, 0);
                // The pending position is reported as both position and buffered position, with
                // duration 0, not playing, buffering true and a 0 by 0 size.
                pendingSnapshot = new NativePlayerBackendSnapshot(url, positionMs, 0L, positionMs, false, playWhenReady, true, false, playbackState, 0,
                        speed, currentVolume, muted, looping, emptySize, null, null, false, null, null, null, 0L, null, mediaGeneration,
                        lastPositionMs, 0L, 41877504);
            } else {
                this.pendingSeek = null;
                pendingSnapshot = null;
            }
        }
        if (pendingSnapshot != null) {
            return pendingSnapshot;
        }
        ExoPlayerImpl current = this.player;
        // With no player, the snapshot reports the idle state 1 at speed 1.0 with zero times, and
        // takes volume, flags and error details from the stored fields.
        if (current == null) {
            NativePlayerErrorInfo errorInfo = this.playbackInfo;
            return new NativePlayerBackendSnapshot(this.currentUrl, 0L, 0L, 0L, false, false, false, false, 1, 0, 1.0F, this.volume, this.muted,
                    this.looping, new NativeVideoSize(0, 0), this.pendingError, errorInfo.kind, errorInfo.mpvFallbackEligible, errorInfo.fallbackReason,
                    errorInfo.fallbackRejectedReason, errorInfo.fallbackAutoSwitchBlockedReason, 0L, null, this.mediaGeneration, this.lastPositionMs, 0L, 39846400);
        }
        current.verifyApplicationThread();
        VideoSize videoSize = current.videoSize;
        int width = videoSize.width;
        String url = this.currentUrl;
        long positionMs = current.getCurrentPosition();
        // -9223372036854775807 is Media3's C.TIME_UNSET; both it and any negative value are
        // reported as 0.
        if (positionMs == -9223372036854775807L || positionMs < 0L) {
            positionMs = 0L;
        }
        long rawDurationMs = current.getDuration();
        long durationMs = (rawDurationMs == -9223372036854775807L || rawDurationMs < 0L) ? 0L : rawDurationMs;
        long rawBufferedMs = current.getBufferedPosition();
        long bufferedPositionMs = (rawBufferedMs == -9223372036854775807L || rawBufferedMs < 0L) ? 0L : rawBufferedMs;
        boolean isPlaying = current.isPlaying();
        boolean playWhenReady = current.getPlayWhenReady();
        boolean buffering = current.getPlaybackState() == 2;
        boolean ended = current.getPlaybackState() == 4;
        int playbackState = current.getPlaybackState();
        current.verifyApplicationThread();
        float speed = current.playbackInfo.playbackParameters.speed;
        float currentVolume = this.volume;
        boolean muted = this.muted;
        boolean looping = this.looping;
        int height = videoSize.height;
        NativeVideoSize displaySize;
        if (width > 0 && height > 0) {
            float pixelRatio = videoSize.pixelWidthHeightRatio;
            Float ratio = pixelRatio;
            // A NaN, infinite, zero or negative pixel ratio is replaced by 1, so the width stays
            // unscaled.
            if (!(Math.abs(pixelRatio) <= Float.MAX_VALUE) || !(pixelRatio > 0.0F)) {
                ratio = null;
            }
            // Scales the width by the pixel aspect ratio so the reported size is the display size.
            int scaledWidth = Math.round(width * (ratio != null ? ratio.floatValue() : 1.0F));
            // For example, 1440 by 1080 with a pixel ratio of 1.333 gives 1920 by 1080; both sides
            // are at least 1 whenever a real size is known.
            int displayWidth = scaledWidth < 1 ? 1 : scaledWidth;
            int displayHeight = height < 1 ? 1 : height;
            displaySize = new NativeVideoSize(displayWidth, displayHeight);
        } else {
            // An unknown size, where either side is 0, is reported as 0 by 0 rather than 1 by 1.
            displaySize = new NativeVideoSize(0, 0);
        }
        String pendingError = this.pendingError;
        NativePlayerErrorInfo errorInfo = this.playbackInfo;
        NativePlayerErrorKind errorKind = errorInfo.kind;
        boolean recoverable = errorInfo.mpvFallbackEligible;
        String errorCode = errorInfo.fallbackReason;
        String errorMessage = errorInfo.fallbackRejectedReason;
        String errorDetail = errorInfo.fallbackAutoSwitchBlockedReason;
        long mediaGeneration = this.mediaGeneration;
        long lastPositionMs = this.lastPositionMs;
        return new NativePlayerBackendSnapshot(url, positionMs, durationMs, bufferedPositionMs, isPlaying, playWhenReady, buffering, ended,
                playbackState, 0, speed, currentVolume, muted, looping, displaySize, pendingError, errorKind, recoverable, errorCode, errorMessage,
                errorDetail, 0L, null, mediaGeneration, lastPositionMs, 0L, 39846400);
    }

    /**
     * Only level decides what happens; source and lowMemory are not read. At a memory-pressure
     * level, every prefetcher's tasks are cancelled and its buffer is cleared, and the load
     * control's buffer duration is capped. The buffer duration is restored in every case.
     */
    @Override
    public final void reportError(int level, String source, boolean lowMemory) {
        if (this.released) {
            return;
        }
        AdaptiveLoadControl adaptiveLoadControl = this.loadControl;
        // Negative levels, RUNNING_LOW, RUNNING_CRITICAL and background levels count as memory pressure.
        if (level < 0 || level == 10 || level == 15 || level >= 40) {
            // Records when memory pressure was last seen.
            QueryBase.startTimeMs = SystemClock.elapsedRealtime();
            WeakHashMap instances = SegmentPrefetcher.instances;
            ArrayList prefetchers;
            // The weak map's keys are copied under its lock, so the cancelling below runs without
            // holding that lock; null entries are skipped.
            synchronized (instances) {
                prefetchers = new ArrayList<>(instances.keySet());
            }
            int size = prefetchers.size();
            int index = 0;
            while (index < size) {
                Object item = prefetchers.get(index);
                index++;
                SegmentPrefetcher segmentPrefetcher = (SegmentPrefetcher) item;
                if (segmentPrefetcher != null) {
                    ArrayList cancelledTasks;
                    // Tasks are taken out of the map under the prefetcher's lock and cancelled
                    // outside it.
                    synchronized (segmentPrefetcher) {
                        LinkedHashMap activeTasks = segmentPrefetcher.activeTasks;
                        cancelledTasks = new ArrayList<>(activeTasks.values());
                        activeTasks.clear();
                    }
                    segmentPrefetcher.cancelAll("memory-pressure", cancelledTasks);
                    segmentPrefetcher.clearBuffer();
                    Housekeeping.afterTrim();
                }
            }
        }
        if (level < 0 || level == 10 || level == 15 || level >= 40) {
            // Caps the buffer at 45 seconds: 120000 ms becomes 45000 ms, while 30000 ms is kept. A
            // level such as 20 is not covered by either branch and changes nothing here.
            adaptiveLoadControl.bufferDurationMs = Math.min(adaptiveLoadControl.bufferDurationMs, 45000);
            adaptiveLoadControl.applyBufferTarget();
        }
        this.loadControl.restoreBufferDuration();
    }

    @Override
    public final long getBackendInstanceId() {
        return this.backendInstanceId;
    }

    @Override
    public final String getBackendName() {
        return "exoplayer";
    }

    @Override
    public final void play() {
        checkNotReleased();
        ExoPlayerImpl exoPlayer = this.player;
        if (exoPlayer == null) {
            return;
        }
        // Without a player, play and pause do nothing; the request's playWhenReady applies again
        // at the next open.
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public final void seekTo(long positionMs) {
        checkNotReleased();
        ExoPlayerImpl exoPlayer = this.player;
        if (exoPlayer == null) {
            return;
        }
        if (positionMs < 0L) {
            positionMs = 0L;
        }
        PendingStart pending = this.pendingSeek;
        // While an open is still loading, the pending start moves to the new position so the
        // snapshot shows the seek target instead of the original start.
        this.pendingSeek = pending != null ? new PendingStart(pending.url, positionMs) : null;
        // Seeks within the current item; a negative position has already been raised to 0.
        exoPlayer.seekTo(exoPlayer.getCurrentMediaItemIndex(), positionMs);
    }

    @Override
    public final void setSpeed(float speed) {
        checkNotReleased();
        ExoPlayerImpl exoPlayer = this.player;
        if (exoPlayer == null) {
            return;
        }
        // Uses the same rule as openMediaInternal: NaN or infinite becomes 1.0 and values below
        // 0.1 become 0.1.
        if (Math.abs(speed) <= Float.MAX_VALUE) {
            if (speed < 0.1F) {
                speed = 0.1F;
            }
        } else {
            speed = 1.0F;
        }
        exoPlayer.setPlaybackParameters(new PlaybackParameters(speed));
    }

    @Override
    public final void setMuted(boolean muted) {
        checkNotReleased();
        // Stored before the player check, so the flag is reported in snapshots even when no player
        // exists.
        this.muted = muted;
        ExoPlayerImpl exoPlayer = this.player;
        if (exoPlayer == null) {
            return;
        }
        // Muting sends 0 to the player and keeps the stored volume for unmuting.
        exoPlayer.setVolume(muted ? 0.0F : this.volume);
    }

    @Override
    public final void setLooping(boolean looping) {
        checkNotReleased();
        this.looping = looping;
        ExoPlayerImpl exoPlayer = this.player;
        if (exoPlayer == null) {
            return;
        }
        exoPlayer.setRepeatMode(looping ? 1 : 0);
    }

    @Override
    public final void setVolume(float volume) {
        checkNotReleased();
        float coercedVolume = 1.0F;
        // NaN and infinite values become 1; other values are clamped to 0 to 1.
        if (Math.abs(volume) <= Float.MAX_VALUE) {
            coercedVolume = Math.min(Math.max(volume, 0.0F), 1.0F);
        }
        this.volume = coercedVolume;
        ExoPlayerImpl exoPlayer = this.player;
        if (exoPlayer == null) {
            return;
        }
        // While muted, the new level is stored but the player stays at 0.
        exoPlayer.setVolume(!this.muted ? coercedVolume : 0.0F);
    }

    @Override
    public final void attachSurface(int width, int height, Surface surface, String owner) {
        checkNotReleased();
        if (!owner.startsWith("flutter:")) {
            owner.startsWith("pip:");
        }
        Surface currentSurface = this.surface;
        ExoPlayerVideoOutput videoOutput = this.renderThreadBridge;
        // The same surface from the same owner only updates the size on the video output; nothing
        // is reattached.
        if (currentSurface == surface && Objects.equals(this.surfaceOwner, owner)) {
            videoOutput.setTarget(width, height, surface, owner);
            return;
        }
        if (this.player != null) {
            // The player always decodes into the persistent surface, which is made sure to be
            // attached here; the caller's surface only becomes the video output's render target.
            ensureDecoderSurface("attachSurface:".concat(owner));
        }
        videoOutput.setTarget(width, height, surface, owner);
        this.surface = surface;
        this.surfaceOwner = owner;
    }

    @Override
    public final void detachSurface(Surface surface, String owner) {
        // Ignored after release and when the surface or owner differs from the last attach, so one
        // owner cannot detach another owner's surface.
        if (!this.released && this.surface == surface && Objects.equals(this.surfaceOwner, owner)) {
            ExoPlayerVideoOutput videoOutput = this.renderThreadBridge;
            if (!videoOutput.released) {
                // The detach runs on the render thread, and the stored surface and owner are
                // cleared here right away.
                videoOutput.renderHandler.post(new DispatchTask4(videoOutput, surface, owner, 4));
            }
            this.surface = null;
            this.surfaceOwner = null;
        }
    }

    @Override
    public final void setDecoderConfig(VideoScaleMode mode) {
        checkNotReleased();
        ExoPlayerVideoOutput exoPlayerVideoOutput = this.renderThreadBridge;
        if (exoPlayerVideoOutput.released) {
            return;
        }
        // The scale mode is applied on the render thread; once the video output is released, the
        // call returns without posting.
        exoPlayerVideoOutput.renderHandler.post(new TaskRunnable(1, exoPlayerVideoOutput, mode));
    }

    /**
     * Without a player, this only resets the request state, and only when asked to. With a player,
     * it pauses and stops playback, removes every queued item by the same steps as Media3's item
     * removal, and then resets the request state if asked to.
     */
    public final void clearMediaInternal(String reason, boolean resetRequestState) {
        NativePlayerErrorKind nativePlayerErrorKind = NativePlayerErrorKind.NONE;
        this.sourceTracker.log("clear-media:" + reason);
        ExoPlayerImpl exoPlayer = this.player;
        if (exoPlayer == null) {
            if (resetRequestState) {
                this.currentUrl = null;
                DecoderPolicy policy = this.decoderPolicy;
                policy.request = null;
                policy.fallbackActive = false;
                this.pendingSeek = null;
                this.pendingError = null;
                this.playbackInfo = new NativePlayerErrorInfo(nativePlayerErrorKind, null, null, 30);
                this.lastPositionMs = 0L;
                return;
            }
        } else {
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.verifyApplicationThread();
            // Stops the player without setting an error, before the items are removed.
            exoPlayer.stopInternal(null);
            ImmutableList emptyCues = ImmutableList.of();
            long positionUs = exoPlayer.playbackInfo.positionUs;
            new CueGroup(emptyCues, positionUs);
            ArrayList playlist = exoPlayer.mediaSourceHolderSnapshots;
            exoPlayer.verifyApplicationThread();
            int size = playlist.size();
            // Removes the whole playlist; the min only keeps the count in int range.
            int removeCount = Math.min(Integer.MAX_VALUE, size);
            // Removes every queued media item and rebuilds the playlist timeline and shuffle order.
            if (size > 0 && removeCount != 0) {
                PlaybackInfo oldInfo = exoPlayer.playbackInfo;
                int windowIndex = exoPlayer.getCurrentWindowIndexInternal(oldInfo);
                long contentPositionMs = exoPlayer.getContentPositionInternal(oldInfo);
                Timeline timeline = oldInfo.timeline;
                // Counts one pending operation, which is matched by the message sent to the
                // playback thread below.
                exoPlayer.pendingOperationAcks++;
                // Items are removed from the end so the indices still to be removed do not shift.
                for (int i = removeCount - 1; i >= 0; i--) {
                    playlist.remove(i);
                }
                DefaultShuffleOrder shuffleOrder = (DefaultShuffleOrder) exoPlayer.shuffleOrder;
                int[] indices = shuffleOrder.shuffled;
                // Drops shuffled indices below removeCount and shifts the rest down by
                // removeCount, keeping their order. For example, [2,0,3,1] with 2 removed gives
                // [0,1]; when every item is removed, the result is empty.
                int[] newIndices = new int[indices.length - removeCount];
                int removed = 0;
                for (int i = 0; i < indices.length; i++) {
                    int index = indices[i];
                    if (index >= 0 && index < removeCount) {
                        removed++;
                    } else {
                        int target = i - removed;
                        if (index >= 0) {
                            index -= removeCount;
                        }
                        newIndices[target] = index;
                    }
                }
                // The new order's Random is seeded from the old one, so later shuffles continue
                // from the earlier sequence.
                long seed = shuffleOrder.random.nextLong();
                Random random = new Random(seed);
                exoPlayer.shuffleOrder = new DefaultShuffleOrder(newIndices, random);
                ArrayList newPlaylist = exoPlayer.mediaSourceHolderSnapshots;
                ShuffleOrder newShuffleOrder = exoPlayer.shuffleOrder;
                PlaylistTimeline newTimeline = new PlaylistTimeline(newPlaylist, newShuffleOrder);
                Pair pair;
                // Clearing the whole playlist always leaves the new timeline empty, so the branch
                // below is taken: the index becomes -1 and the position becomes C.TIME_UNSET
                // whenever the old timeline had content.
                if (!timeline.isEmpty() && !newTimeline.isEmpty()) {
                    pair = timeline.getPeriodPositionUs((Timeline.Window) exoPlayer.window, exoPlayer.period, windowIndex, Util.msToUs(contentPositionMs));
                    Object periodUid = pair.first;
                    if (newTimeline.getIndexOfPeriod(periodUid) == -1) {
                        int newWindowIndex = ExoPlayerImplInternal.resolveSubsequentPeriod((Timeline.Window) exoPlayer.window, exoPlayer.period, exoPlayer.repeatMode, false, periodUid, timeline, newTimeline);
                        if (newWindowIndex != -1) {
                            Timeline.Window window = (Timeline.Window) exoPlayer.window;
                            newTimeline.getWindow(newWindowIndex, window, 0L);
                            pair = exoPlayer.maskWindowPositionMsOrGetPeriodPositionUs(newTimeline, newWindowIndex, Util.usToMs(window.defaultPositionUs));
                        } else {
                            pair = exoPlayer.maskWindowPositionMsOrGetPeriodPositionUs(newTimeline, -1, -9223372036854775807L);
                        }
                    }
                } else {
                    boolean becameEmpty = !timeline.isEmpty() && newTimeline.isEmpty();
                    pair = exoPlayer.maskWindowPositionMsOrGetPeriodPositionUs(newTimeline, becameEmpty ? -1 : windowIndex, becameEmpty ? -9223372036854775807L : contentPositionMs);
                }
                PlaybackInfo newInfo = exoPlayer.maskTimelineAndPosition(oldInfo, newTimeline, pair);
                int newState = newInfo.playbackState;
                // If the current window was removed, the state is neither idle (1) nor ended (4)
                // and no later period can be found, the masked state is set to ended.
                if (newState != 1 && newState != 4 && windowIndex >= 0 && windowIndex < removeCount) {
                    Object oldPeriodUid = oldInfo.periodId.periodUid;
                    if (ExoPlayerImplInternal.resolveSubsequentPeriod((Timeline.Window) exoPlayer.window, exoPlayer.period, exoPlayer.repeatMode, false, oldPeriodUid, timeline, newTimeline) == -1) {
                        newInfo = ExoPlayerImpl.maskPlaybackState(newInfo, 4);
                    }
                }
                ExoPlayerImplInternal internalPlayer = exoPlayer.internalPlayer;
                ShuffleOrder currentShuffleOrder = exoPlayer.shuffleOrder;
                SystemHandlerWrapper playbackHandler = internalPlayer.handler;
                SystemHandlerWrapper.SystemMessage message = SystemHandlerWrapper.obtainSystemMessage();
                // Tells the playback thread to remove items 0 up to removeCount and passes the new
                // shuffle order.
                message.message = playbackHandler.handler.obtainMessage(20, 0, removeCount, currentShuffleOrder);
                message.sendToTarget();
                // The change is flagged as a position discontinuity only when the current period
                // uid differs after masking.
                exoPlayer.updatePlaybackInfo(newInfo, 0, !newInfo.periodId.periodUid.equals(exoPlayer.playbackInfo.periodId.periodUid), 4, exoPlayer.getCurrentPositionUsInternal(newInfo), -1);
            }
            if (resetRequestState) {
                this.currentUrl = null;
                DecoderPolicy policy = this.decoderPolicy;
                policy.request = null;
                policy.fallbackActive = false;
                this.pendingSeek = null;
                this.pendingError = null;
                this.playbackInfo = new NativePlayerErrorInfo(nativePlayerErrorKind, null, null, 30);
                this.lastPositionMs = 0L;
            }
        }
    }

    public final void emitStateUpdate() {
        if (!this.released) {
            // Does nothing after release, so no state updates reach the callback once the backend
            // is gone.
            this.onStateChanged.invoke();
        }
    }

    /**
     * Fails with IllegalStateException after release; the message carries the core, player
     * instance and backend ids.
     */
    public final void checkNotReleased() {
        if (this.released) {
            String message = "ExoPlayerBackend already released coreId=" + this.coreId + " playerInstanceId=" + this.playerInstanceId
                    + " backendInstanceId=" + this.backendInstanceId;
            throw new IllegalStateException(message);
        }
    }

    @Override
    public final void pause() {
        checkNotReleased();
        ExoPlayerImpl exoPlayer = this.player;
        if (exoPlayer == null) {
            return;
        }
        // Without a player, there is nothing to pause.
        exoPlayer.setPlayWhenReady(false);
        exoPlayer.setPlayWhenReady(false);
    }

    /**
     * Does the teardown only once: it marks the backend released, increases the generation, clears
     * the decoder request and surface, releases the session and then shuts down the video output's
     * render thread. Later calls do nothing.
     */
    @Override
    public final void releaseWithReason(String reason) {
        try {
            if (!this.released) {
                // released is set before releaseSession runs, so that call skips making a new load
                // control and any callback fails isCurrentSession.
                this.released = true;
                this.mediaGeneration += 1L;
                DecoderPolicy policy = this.decoderPolicy;
                policy.request = null;
                policy.fallbackActive = false;
                this.surface = null;
                this.surfaceOwner = null;
                releaseSession("backendRelease:".concat(reason));
                ExoPlayerVideoOutput videoOutput = this.renderThreadBridge;
                if (!videoOutput.released) {
                    videoOutput.released = true;
                    SafeThreadQuitter renderLoop = videoOutput.mainRouter;
                    MethodReference releaseOnRenderThread = new MethodReference(0, videoOutput, ExoPlayerVideoOutput.class, "releaseOnRenderThread",
                            "releaseOnRenderThread()V", 0, 0, 10);
                    synchronized (renderLoop) {
                        // releaseResult is set only once, so the render thread is shut down once
                        // even if another path reaches this lock.
                        if (renderLoop.releaseResult == null) {
                            renderLoop.released = true;
                            renderLoop.initialized = false;
                            Throwable cancelError = null;
                            try {
                                Choreographer choreographer = videoOutput.choreographer;
                                if (choreographer != null) {
                                    // The frame callback is cancelled on the main thread; if this
                                    // throws, the error is kept in the result and shutdown
                                    // continues.
                                    videoOutput.runOnMainThread("cancelFrameScheduler", new DispatchTask(5, choreographer, videoOutput));
                                }
                                videoOutput.choreographer = null;
                                videoOutput.frameScheduled = false;
                            } catch (Throwable t) {
                                cancelError = t;
                            }
                            CountDownLatch latch = new CountDownLatch(1);
                            AtomicBoolean ran = new AtomicBoolean(false);
                            AtomicReference failure = new AtomicReference<>(null);
                            RenderStopTask releaseTask = new RenderStopTask(ran, renderLoop, releaseOnRenderThread, failure, latch);
                            androidx.lifecycle.m_2 executor = renderLoop.holder;
                            // When already on the render thread, the task runs inline, because
                            // waiting on the latch from that thread would block the thread that
                            // has to run it.
                            boolean onRenderThread = Thread.currentThread() == ((ExoPlayerVideoOutput) executor.b).renderThread;
                            boolean posted;
                            if (onRenderThread) {
                                releaseTask.invoke();
                                posted = true;
                            } else {
                                posted = renderLoop.holder.C(releaseTask);
                            }
                            boolean completed;
                            if (posted) {
                                if (!onRenderThread) {
                                    boolean finished;
                                    try {
                                        // Waits up to 1 second; an interrupt restores the thread's
                                        // interrupt flag and counts as not completed.
                                        finished = latch.await(1000L, TimeUnit.MILLISECONDS);
                                    } catch (InterruptedException e) {
                                        Thread.currentThread().interrupt();
                                        finished = false;
                                    }
                                    completed = finished;
                                } else {
                                    completed = true;
                                }
                            } else {
                                completed = false;
                            }
                            // A timeout means the task was posted to another thread but the latch
                            // did not count down in time; a failed post is recorded as not posted,
                            // not as a timeout.
                            boolean timedOut = posted && !onRenderThread && !completed;
                            VideoOutputThreadTermination state = renderLoop.terminate();
                            // Records whether the task was posted, completed and ran, whether it
                            // timed out, any cancel or task failure, and the thread's end state.
                            renderLoop.releaseResult = new ExoVideoOutputLifecycleResult(null, posted, completed, ran.get(), timedOut, cancelError,
                                    (Throwable) failure.get(), state, 3);
                        }
                    }
                    PlaybackFrameFenceLogger fenceLogger = videoOutput.callbacks;
                    if (fenceLogger.player.s()) {
                        fenceLogger.toLogString();
                    }
                }
            }
        } catch (Throwable t) {
            // Any checked exception from the teardown is rethrown without being declared.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <X extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws X {
        // The declared RuntimeException return lets callers write throw sneakyThrow(t); the method
        // always throws, so it never returns a value.
        throw (X) thrown;
    }
}
