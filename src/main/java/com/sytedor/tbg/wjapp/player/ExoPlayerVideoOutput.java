/*
 * Renders video frames from a SurfaceTexture into an Android window surface using a private EGL
 * context on a dedicated render HandlerThread. The constructor first runs a frame-scheduler
 * prepare task on the main thread, then runs EGL initialization on the render thread and waits up
 * to two seconds; if any stage fails it tears the output down and throws IllegalStateException.
 * createFrameTexture builds the shader program, the external texture, the SurfaceTexture and the
 * Surface. renderFrame latches pending frames through drainFrames and draws a scaled quad into the
 * window surface created by attachWindowSurface. A GlSwapMode read from the callbacks' player
 * holder selects acquire-only, swap-only, sync-before-swap or pbuffer-after-swap behaviour, and
 * the frame-id fields decide when a frame counts as presented and frameListener fires.
 */
package com.sytedor.tbg.wjapp.player;

import errors.ThrowableUtils;
import app.foreground.StateDispatchTask;
import app.foreground.MethodReference;
import app.foreground.StateAction;
import app.foreground.DispatchTask;
import math.RoundingUtils;
import pip.PipStateRunnable;
import kotlin.math.MathKt;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.ExceptionsKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * Each instance owns its render thread and EGL objects; the constructor either returns with the
 * render side initialized or marks the output released and throws.
 */
public final class ExoPlayerVideoOutput {
    // RGBA8888, OpenGL ES 2, window and pbuffer surfaces.
    public static final int[] DEFAULT_EGL_CONFIG = {12352, 4, 12339, 5, 12324, 8, 12323, 8, 12322, 8, 12321, 8, 12344};
    // Same as the default config plus EGL_RECORDABLE_ANDROID.
    public static final int[] RECORDABLE_EGL_CONFIG =
            {12352, 4, 12339, 5, 12324, 8, 12323, 8, 12322, 8, 12321, 8, 12610, 1, 12344};
    public static final int[] CONTEXT_ATTRIBS = {12440, 2, 12344};
    public static final int[] PBUFFER_ATTRIBS = {12375, 1, 12374, 1, 12344};
    public static final int[] WINDOW_ATTRIBS = {12344};
    // Interleaved x, y, s, t for a full-screen triangle strip.
    public static final float[] DEFAULT_QUAD_VERTICES = {-1.0F, -1.0F, 0.0F, 0.0F, 1.0F, -1.0F, 1.0F, 0.0F, -1.0F, 1.0F,
            0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F};
    /**
     * Identifiers passed in by the creator; of the three, only groupId is used here, to name the
     * render thread.
     */
    public final long sessionId;
    public final long outputId;
    public final long groupId;
    /**
     * Supplies the swap-mode holder (player) and the stats hooks called around texture updates
     * (onLoadingChanged) and buffer swaps (onPlayingChanged).
     */
    public final PlaybackFrameFenceLogger callbacks;
    /**
     * Invoked with a frame id exactly once, when renderFrame first swaps that id to the target
     * after it became stable.
     */
    public final DeferredAction frameListener;
    /**
     * Started in the constructor so its Looper exists before renderHandler is built on it;
     * setTarget tasks and frame-available callbacks are delivered to this thread.
     */
    public final HandlerThread renderThread;
    public final Handler renderHandler;
    /**
     * Main-looper handler used by runOnMainThread and scheduleFrame to post work.
     */
    public final Handler mainHandler;
    /**
     * Holds the released and initialized flags and the terminate step used on constructor failure;
     * its holder is built around this output and is read back as the owner of renderThread.
     */
    public final SafeThreadQuitter mainRouter;
    /**
     * 0 until createFrameTexture links a program; it is built once and reused for later textures.
     */
    public int shaderProgram;
    /**
     * Attribute and uniform locations stay -1 until the program links, then come from the names
     * used in the vertex shader source.
     */
    public int positionLocation;
    public int texCoordLocation;
    public int matrixLocation;
    /**
     * Direct native-order buffer, so GL can read it in place; renderFrame moves its position to 0
     * for positions and 2 for texture coordinates.
     */
    public final FloatBuffer vertexBuffer;
    /**
     * Overwritten by getTransformMatrix on every successful latch and uploaded as uTextureMatrix
     * when drawing.
     */
    public final float[] textureMatrix = new float[16];
    /**
     * Counts successful setup and creation steps, not individual GL calls.
     */
    public final AtomicInteger glCallCounter = new AtomicInteger(0);
    /**
     * Only incremented when the target window surface is destroyed successfully.
     */
    public final AtomicInteger eglCallCounter = new AtomicInteger(0);
    /**
     * These start as the EGL_NO_* sentinels, and initEgl and releaseTarget compare against those
     * sentinels to tell whether a resource exists.
     */
    public EGLDisplay eglDisplay;
    public EGLContext eglContext;
    public EGLConfig eglConfig;
    public EGLSurface pbufferSurface;
    public EGLSurface targetEglSurface;
    /**
     * 0 means no texture; createFrameTexture and releaseSurfaces treat a non-zero value as a
     * texture to clean up.
     */
    public int textureId;
    public SurfaceTexture surfaceTexture;
    /**
     * Volatile because other threads read it; once non-null, createFrameTexture returns at once
     * without building anything.
     */
    public volatile Surface surface;
    public Surface targetSurface;
    public String owner;
    /**
     * Target size is at least 1 and is reset to 1 by releaseTarget, so the division in
     * computeViewport never divides by zero.
     */
    public int targetWidth = 1;
    public int targetHeight = 1;
    /**
     * Video size and pixel aspect feed computeViewport; a width or height of 0 falls back to 16:9.
     */
    public int videoWidth;
    public int videoHeight;
    public float pixelAspect = 1.0f;
    public VideoScaleMode scaleMode = VideoScaleMode.CONTAIN;
    public final VideoFrameCallback frameAvailableListener;
    /**
     * Set by the main-thread prepare task; null turns scheduleFrame into a no-op.
     */
    public Choreographer choreographer;
    /**
     * Set before a post so repeated scheduleFrame calls do not post twice; cleared on a failed
     * post and by cancelFrameScheduler.
     */
    public volatile boolean frameScheduled;
    public volatile boolean released;
    /**
     * frameId is the current frame id; lastFrameId and completedFrameId must both equal it for
     * isFrameStable, and presentedFrameId records the last id reported to frameListener.
     */
    public long frameId;
    public long lastFrameId;
    public long completedFrameId;
    public long presentedFrameId;
    public long lastTimestamp;
    /**
     * Number of frames signalled but not yet latched; drainFrames decrements it once for each
     * successful updateTexImage.
     */
    public int pendingFrames;
    /**
     * Compared with frameId in drainFrames to mark that frame completed; cleared whenever
     * pendingFrames reaches 0.
     */
    public long pendingTimestamp;
    /**
     * True once any image has been latched; renderFrame draws to the target only after this.
     */
    public boolean frameUpdated;
    // Posted to the main Choreographer by scheduleFrame; removed again by cancelFrameScheduler.
    public final PlayerFrameCallback frameCallback = new PlayerFrameCallback(this);

    /**
     * Setup order matters: main-thread scheduler first, then render-thread EGL. Each failure path
     * sets mainRouter.released, cancels the scheduler, terminates the router threads and builds a
     * failure result naming the stage.
     */
    public ExoPlayerVideoOutput(
            long sessionId,
            long outputId,
            long groupId,
            PlaybackFrameFenceLogger callbacks,
            DeferredAction frameListener
    ) {
        this.sessionId = sessionId;
        this.outputId = outputId;
        this.groupId = groupId;
        this.callbacks = callbacks;
        this.frameListener = frameListener;
        HandlerThread thread = new HandlerThread("XhtExoVideoOutput-" + groupId);
        thread.start();
        this.renderThread = thread;
        this.renderHandler = new Handler(this.renderThread.getLooper());
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.mainRouter = new SafeThreadQuitter(new androidx.lifecycle.m_2(8, this));
        this.eglDisplay = EGL14.EGL_NO_DISPLAY;
        this.eglContext = EGL14.EGL_NO_CONTEXT;
        this.pbufferSurface = EGL14.EGL_NO_SURFACE;
        this.targetEglSurface = EGL14.EGL_NO_SURFACE;
        this.positionLocation = -1;
        this.texCoordLocation = -1;
        this.matrixLocation = -1;
        // The quad data is copied once into direct memory and rewound so the first GL read starts
        // at vertex 0.
        float[] vertices = DEFAULT_QUAD_VERTICES;
        FloatBuffer floatBuffer =
                ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        floatBuffer.put(vertices);
        ((Buffer) floatBuffer).position(0);
        this.vertexBuffer = floatBuffer;
        this.frameAvailableListener = new VideoFrameCallback(this);
        // Wrappers around the three lifecycle methods so they can be handed to the init task and
        // to the failure paths.
        MethodReference initializeTask = new MethodReference(0, this, ExoPlayerVideoOutput.class,
                "initializeOnRenderThread", "initializeOnRenderThread()Z", 0, 0, 12);
        MethodReference releaseTask = new MethodReference(0, this, ExoPlayerVideoOutput.class,
                "releaseOnRenderThread", "releaseOnRenderThread()V", 0, 0, 13);
        MethodReference cancelTask = new MethodReference(0, this, ExoPlayerVideoOutput.class,
                "cancelFrameScheduler", "cancelFrameScheduler()V", 0, 0, 14);
        Throwable prepareError = null;
        try {
            // The prepare task runs on the main thread; if choreographer is still null afterwards,
            // that counts as a failure of the same stage.
            runOnMainThread("prepareFrameScheduler", new VideoOutputCleanupTask(this, 3));
            if (choreographer == null) {
                throw new IllegalStateException("Main-thread Choreographer is unavailable");
            }
        } catch (Throwable th) {
            prepareError = th;
        }
        ExoVideoOutputLifecycleResult result;
        // Scheduler preparation failed: any error from cancelling is attached as suppressed to the
        // original error rather than replacing it.
        if (prepareError != null) {
            mainRouter.released = true;
            Throwable cancelError = null;
            try {
                cancelTask.invoke();
            } catch (Throwable th) {
                cancelError = th;
            }
            if (cancelError != null && cancelError != prepareError) {
                ExceptionsKt.addSuppressed(prepareError, cancelError);
            }
            VideoOutputThreadTermination termination = mainRouter.terminate();
            result = new ExoVideoOutputLifecycleResult(VideoOutputFailureStage.SCHEDULER_PREPARE, false, true, true, false, prepareError, null,
                    termination, 33);
        } else {
            // EGL setup runs on the render thread; this thread waits for it with a timeout.
            CountDownLatch countDownLatch = new CountDownLatch(1);
            AtomicBoolean started = new AtomicBoolean(false);
            AtomicBoolean initSucceeded = new AtomicBoolean(false);
            AtomicBoolean releaseRequested = new AtomicBoolean(false);
            AtomicReference initError = new AtomicReference<>(null);
            VideoOutputInitTask initTask = new VideoOutputInitTask(mainRouter, started, initSucceeded, initializeTask, initError,
                    releaseRequested, releaseTask, countDownLatch);
            androidx.lifecycle.m_2 holder = mainRouter.holder;
            // If the constructor is already running on the render thread, the task runs inline,
            // because waiting on the latch would block the very thread that must count it down.
            boolean onRenderThread = Thread.currentThread() == ((ExoPlayerVideoOutput) holder.b).renderThread;
            boolean posted;
            if (onRenderThread) {
                initTask.invoke();
                posted = true;
            } else {
                // Otherwise the task goes through the router holder, and a false result is treated
                // as a failed post (RENDER_TASK_POST).
                posted = mainRouter.holder.C(initTask);
            }
            if (!posted) {
                mainRouter.released = true;
                Throwable cancelError = null;
                try {
                    cancelTask.invoke();
                } catch (Throwable th) {
                    cancelError = th;
                }
                VideoOutputThreadTermination termination = mainRouter.terminate();
                result = new ExoVideoOutputLifecycleResult(VideoOutputFailureStage.RENDER_TASK_POST, false, false, true, false, cancelError, null,
                        termination, 33);
            } else {
                boolean completed;
                if (!onRenderThread) {
                    boolean awaited;
                    try {
                        // Waits at most 2000 ms for the render thread; an interrupt restores the
                        // thread's interrupt flag and is handled like a timeout.
                        awaited = countDownLatch.await(2000L, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        awaited = false;
                    }
                    completed = awaited;
                } else {
                    completed = true;
                }
                // Timeout: initialized is forced false as well, and the result reports whether
                // release was requested or the task never started.
                if (!completed) {
                    mainRouter.released = true;
                    mainRouter.initialized = false;
                    Throwable cancelError = null;
                    try {
                        cancelTask.invoke();
                    } catch (Throwable th) {
                        cancelError = th;
                    }
                    VideoOutputThreadTermination termination = mainRouter.terminate();
                    result = new ExoVideoOutputLifecycleResult(VideoOutputFailureStage.INITIALIZE_WAIT, true, false,
                            releaseRequested.get() || !started.get(), false, cancelError,
                            (Throwable) initError.get(), termination, 33);
                } else if (initSucceeded.get() && initError.get() == null) {
                    mainRouter.initialized = true;
                    result = new ExoVideoOutputLifecycleResult(null, true, true, false, false, null, null, null, 482);
                } else {
                    mainRouter.released = true;
                    Throwable cancelError = null;
                    try {
                        cancelTask.invoke();
                    } catch (Throwable th) {
                        cancelError = th;
                    }
                    VideoOutputThreadTermination termination = mainRouter.terminate();
                    result = new ExoVideoOutputLifecycleResult(VideoOutputFailureStage.RENDER_INITIALIZE, true, true, releaseRequested.get(), false,
                            cancelError, (Throwable) initError.get(), termination, 33);
                }
            }
        }
        // Any non-ready result marks this output released and throws, preferring the work error
        // over the scheduler error as the cause.
        if (!result.ready) {
            this.released = true;
            Throwable cause = result.workError;
            if (cause == null) {
                cause = result.schedulerError;
            }
            throw new IllegalStateException(
                    "Exo video output router initialization failed stage=" + result.failureStage, cause);
        }
    }

    /** Render-thread setup: EGL display, context and the 1x1 pbuffer. */
    public final boolean initializeOnRenderThread() {
        // Returns true immediately when a display and context already exist, so a second call does
        // no EGL work.
        return initEgl();
    }

    /**
     * Removes a posted frame callback on the main thread and drops the scheduler, so no frame is
     * scheduled any more.
     */
    public final void cancelFrameScheduler() {
        // The choreographer is captured first so the main-thread removal still targets it after
        // the field is nulled below.
        Choreographer choreographer = this.choreographer;
        if (choreographer != null) {
            runOnMainThread("cancelFrameScheduler", new DispatchTask(5, choreographer, this));
        }
        // Reached only after the main-thread task has finished; afterwards scheduleFrame does
        // nothing until a new choreographer is set.
        this.choreographer = null;
        this.frameScheduled = false;
    }

    /** Render-thread teardown of the display target's EGL surface. */
    public final void destroyTargetOnRenderThread() {
        // Runs on the render thread because the target's EGL surface was created there and
        // releaseTarget unbinds the current context.
        releaseTarget();
    }

    /**
     * Hands eleven teardown steps to ThrowableUtils.runAll: target destruction plus the three
     * NativePlayerReleaseAction steps, which share one BooleanRef, framed by cleanup tasks before
     * and after.
     */
    public static final void releaseOnRenderThread(ExoPlayerVideoOutput output) {
        Ref.BooleanRef targetRef = new Ref.BooleanRef();
        ThrowableUtils.runAll(
                new VideoOutputCleanupTask(output, 5),
                new MethodReference(0, output, ExoPlayerVideoOutput.class, "destroyTargetOnRenderThread",
                        "destroyTargetOnRenderThread()V", 0, 0, 11),
                new NativePlayerReleaseAction(targetRef, output),
                new NativePlayerReleaseAction(output, targetRef, 1),
                new NativePlayerReleaseAction(output, targetRef, 2),
                new VideoOutputCleanupTask(output, 6),
                new VideoOutputCleanupTask(output, 7),
                new VideoOutputCleanupTask(output, 8),
                new VideoOutputCleanupTask(output, 9),
                new VideoOutputCleanupTask(output, 0),
                new VideoOutputCleanupTask(output, 1));
    }

    /**
     * Call it straight after the failing EGL call, because eglGetError reports only the most
     * recent error on the calling thread.
     */
    public static void logEglError(String str) {
        Log.e(
                "ExoPlayerVideoOutput",
                str + " failed eglError=0x" + Integer.toHexString(EGL14.eglGetError()));
    }

    /**
     * Runs block inline on the main looper; otherwise it posts a DispatchRunnable and blocks for
     * up to 1000 ms, then rethrows any error the block captured.
     */
    public final void runOnMainThread(String str, Function0 block) {
        try {
            if (Objects.equals(Looper.myLooper(), Looper.getMainLooper())) {
                block.invoke();
                return;
            }
            CountDownLatch countDownLatch = new CountDownLatch(1);
            AtomicBoolean abandoned = new AtomicBoolean(false);
            AtomicReference error = new AtomicReference<>(null);
            DispatchRunnable task = new DispatchRunnable(abandoned, block, error, countDownLatch, 0);
            // A rejected post is reported at once rather than waiting out the timeout.
            if (!this.mainHandler.post(task)) {
                String message = str.concat(" main-thread task was rejected");
                throw new IllegalStateException(message.toString());
            }
            // On timeout the shared abandoned flag is set before the TimeoutException is thrown,
            // so the still-queued task and this caller agree the wait is over.
            if (!countDownLatch.await(1000L, TimeUnit.MILLISECONDS)) {
                abandoned.set(true);
                throw new TimeoutException(str.concat(" main-thread wait timed out"));
            }
            Throwable th = (Throwable) error.get();
            if (th != null) {
                throw th;
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as TimeoutException or the block's own throwable leave this
            // method unwrapped, even though it declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Ignored after release; sizes below 1 are clamped (for example 0x720 becomes 1x720) before
     * the change is posted to be applied on the render thread.
     */
    public final void setTarget(int width, int height, Surface surface, String owner) {
        if (this.released) {
            return;
        }
        this.renderHandler.post(
                new StateDispatchTask(this, surface, owner, width < 1 ? 1 : width, height < 1 ? 1 : height));
    }

    /**
     * Asks for at most one matching config; a failed call or zero matches logs the error and
     * returns null so initEgl can try the next attribute list.
     */
    public final EGLConfig chooseEglConfig(int[] attribs, String str) {
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, configCount, 0)
                || configCount[0] <= 0) {
            logEglError("eglChooseConfig:" + str);
            return null;
        }
        if (str.equals("recordable")) {
        }
        return configs[0];
    }

    /**
     * Does nothing without a target surface. In ACQUIRE_ONLY mode it never draws; otherwise it
     * fills the whole target with opaque black and swaps, reporting the swap result to
     * onPlayingChanged.
     */
    public final void clearTarget() {
        PlaybackFrameFenceLogger stats = this.callbacks;
        androidx.lifecycle.m_2 modeHolder = stats.player;
        if (!Objects.equals(targetEglSurface, EGL14.EGL_NO_SURFACE)) {
            if ((GlSwapMode) modeHolder.b == GlSwapMode.ACQUIRE_ONLY) {
                if (modeHolder.s()) {
                    stats.logIfDue();
                    return;
                }
                return;
            } else if (makeCurrent(targetEglSurface)) {
                GLES20.glViewport(0, 0, targetWidth, targetHeight);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(16384);
                syncBeforeSwap();
                modeHolder.s();
                if (!EGL14.eglSwapBuffers(eglDisplay, targetEglSurface)) {
                    stats.onPlayingChanged(false);
                    logEglError("eglSwapBuffers:clearTarget");
                    return;
                }
                stats.onPlayingChanged(true);
                finishPbufferSwap();
                return;
            }
            return;
        }
    }

    /**
     * Latches frames into the texture; returns false only when the surface cannot be made current
     * or a texture update throws, and in the latter cases it also clears the pending state.
     */
    public final boolean drainFrames(SurfaceTexture surfaceTexture, int maxFrames) {
        EGLSurface eglSurface;
        PlaybackFrameFenceLogger stats = this.callbacks;
        androidx.lifecycle.m_2 modeHolder = stats.player;
        if (pendingFrames <= 0) {
            return true;
        }
        // ACQUIRE_ONLY mode, or having no window target, latches with the 1x1 pbuffer current so
        // no window surface is needed.
        if ((GlSwapMode) modeHolder.b == GlSwapMode.ACQUIRE_ONLY
                || Objects.equals(targetEglSurface, EGL14.EGL_NO_SURFACE)) {
            eglSurface = pbufferSurface;
        } else {
            eglSurface = targetEglSurface;
        }
        if (!makeCurrent(eglSurface)) {
            return false;
        }
        int extraUpdates = 0;
        for (int drained = 0; drained < maxFrames; drained++) {
            int pending = pendingFrames;
            // Without pending frames, only a few extra updates are tried.
            if (pending <= 0 && extraUpdates >= 4) {
                break;
            }
            boolean hadPending = pending > 0;
            // Captured before the update, because the comparison below must use the value that was
            // pending when this frame was latched.
            long expectedTimestamp = pendingTimestamp;
            long previousTimestamp;
            try {
                previousTimestamp = lastTimestamp;
                modeHolder.s();
                surfaceTexture.updateTexImage();
            } catch (RuntimeException e) {
                stats.onLoadingChanged(false);
                pendingFrames = 0;
                pendingTimestamp = 0L;
                return false;
            }
            try {
                stats.onLoadingChanged(true);
                surfaceTexture.getTransformMatrix(this.textureMatrix);
                long timestamp = surfaceTexture.getTimestamp();
                if (hadPending) {
                    this.pendingFrames--;
                } else {
                    extraUpdates++;
                    // An extra update that returns the previous timestamp means no newer image was
                    // queued, so draining stops.
                    if (timestamp == previousTimestamp) {
                        break;
                    }
                }
                this.lastTimestamp = timestamp;
                this.frameUpdated = true;
                long currentFrameId = this.frameId;
                // The frame matching the pending timestamp is recorded as completed, which is one
                // of the three conditions checked by isFrameStable.
                if (currentFrameId > 0 && expectedTimestamp == currentFrameId) {
                    this.completedFrameId = currentFrameId;
                }
            } catch (RuntimeException e) {
                this.pendingFrames = 0;
                this.pendingTimestamp = 0L;
                return false;
            }
        }
        // pendingTimestamp is cleared only when every pending frame was latched; if maxFrames ran
        // out first it is kept for the next call.
        if (pendingFrames == 0) {
            pendingTimestamp = 0L;
        }
        return true;
    }

    /**
     * True only when a positive frame id has been both recorded in lastFrameId and completed;
     * frameId 0 is never stable.
     */
    public final boolean isFrameStable() {
        long currentFrameId = frameId;
        return currentFrameId > 0 && lastFrameId == currentFrameId && completedFrameId == currentFrameId;
    }

    /**
     * Returns true if a Surface already exists. Leftover texture state without a Surface is
     * released first, and if it is still present afterwards the call gives up.
     */
    public final boolean createFrameTexture(String str) {
        if (this.surface != null) {
            return true;
        }
        if (surfaceTexture != null || textureId != 0) {
            releaseSurfaces("recreateBefore:" + str, null);
            if (surfaceTexture != null || textureId != 0) {
                return false;
            }
        }
        // GL object creation needs a current context, so the pbuffer is bound before any shader or
        // texture call.
        if (!initEgl() || !makeCurrent(pbufferSurface)) {
            return false;
        }
        if (shaderProgram == 0) {
            // The first compile uses the vertex source and the second the fragment source; a 0
            // from either means compilation failed.
            int program =
                    RoundingUtils.compileShader(
                            35633,
                            "\n            attribute vec4 aPosition;\n            attribute vec4 aTextureCoord;\n            uniform mat4 uTextureMatrix;\n            varying vec2 vTextureCoord;\n            void main() {\n                gl_Position = aPosition;\n                vTextureCoord = (uTextureMatrix * aTextureCoord).xy;\n            }\n            ");
            if (program != 0) {
                int fragmentShader =
                        RoundingUtils.compileShader(
                                35632,
                                "\n            #extension GL_OES_EGL_image_external : require\n            precision mediump float;\n            varying vec2 vTextureCoord;\n            uniform samplerExternalOES sTexture;\n            void main() {\n                gl_FragColor = texture2D(sTexture, vTextureCoord);\n            }\n            ");
                // The fragment shader failed, so the already compiled vertex shader is deleted to
                // avoid leaking it.
                if (fragmentShader == 0) {
                    GLES20.glDeleteShader(program);
                    program = 0;
                } else {
                    int linkedProgram = GLES20.glCreateProgram();
                    GLES20.glAttachShader(linkedProgram, program);
                    GLES20.glAttachShader(linkedProgram, fragmentShader);
                    GLES20.glLinkProgram(linkedProgram);
                    int[] linkStatus = new int[1];
                    GLES20.glGetProgramiv(linkedProgram, 35714, linkStatus, 0);
                    // Link failure logs the info log and deletes the program and both shaders; on
                    // success the shader objects are deleted too, since the linked program no
                    // longer needs them.
                    if (linkStatus[0] != 1) {
                        Log.e(
                                "ExoPlayerVideoOutput",
                                "shader program link failed: "
                                        + GLES20.glGetProgramInfoLog(linkedProgram));
                        GLES20.glDeleteProgram(linkedProgram);
                        GLES20.glDeleteShader(program);
                        GLES20.glDeleteShader(fragmentShader);
                        program = 0;
                    } else {
                        GLES20.glDeleteShader(program);
                        GLES20.glDeleteShader(fragmentShader);
                        program = linkedProgram;
                    }
                }
            }
            // Stores 0 on failure, so the next call tries to build the program again.
            shaderProgram = program;
            if (program == 0) {
                return false;
            }
            countGlCall();
            int i = this.shaderProgram;
            this.positionLocation = GLES20.glGetAttribLocation(i, "aPosition");
            this.texCoordLocation = GLES20.glGetAttribLocation(i, "aTextureCoord");
            this.matrixLocation = GLES20.glGetUniformLocation(i, "uTextureMatrix");
        }
        // Texture filtering and wrap parameters are set while the texture is bound, then the
        // binding is cleared.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int texture = textures[0];
        if (texture == 0) {
            texture = 0;
        } else {
            GLES20.glBindTexture(36197, texture);
            GLES20.glTexParameteri(36197, 10241, 9729);
            GLES20.glTexParameteri(36197, 10240, 9729);
            GLES20.glTexParameteri(36197, 10242, 33071);
            GLES20.glTexParameteri(36197, 10243, 33071);
            GLES20.glBindTexture(36197, 0);
        }
        textureId = texture;
        if (texture == 0) {
            return false;
        }
        countGlCall();
        SurfaceTexture surfaceTexture = new SurfaceTexture(textureId);
        this.surfaceTexture = surfaceTexture;
        countGlCall();
        // Frame-available callbacks are delivered on renderHandler, so they run on the render
        // thread that owns the EGL context.
        surfaceTexture.setOnFrameAvailableListener(
                this.frameAvailableListener,
                renderHandler);
        // The Surface is created last, so a non-null surface means every earlier step succeeded.
        this.surface = new Surface(surfaceTexture);
        countGlCall();
        return true;
    }

    /**
     * Returns whether a Surface, SurfaceTexture or texture existed when called; the objects are
     * captured first so the release steps act on these instances even while the fields change.
     */
    public final boolean releaseSurfaces(String str, Boolean releaseStateMachine) {
        boolean hadSurfaces = false;
        if (this.surface != null || this.surfaceTexture != null || textureId != 0) {
            hadSurfaces = true;
        }
        Surface surface = this.surface;
        SurfaceTexture surfaceTexture = this.surfaceTexture;
        ThrowableUtils.runAll(
                new DispatchTask(6, surface, this),
                new SurfaceTextureReleaseStep(0, surfaceTexture),
                new DispatchTask(7, surfaceTexture, this),
                new DispatchTask(8, this, releaseStateMachine),
                new VideoOutputCleanupTask(this, 4),
                new StateAction(hadSurfaces, this, str));
        return hadSurfaces;
    }

    /**
     * Destroys any previous target first, so at most one window surface exists; EGL is initialized
     * lazily here if needed.
     */
    public final void attachWindowSurface(int width, int height, Surface surface, String owner) {
        EGLSurface windowSurface;
        releaseTarget();
        if (!initEgl()) {
            return;
        }
        // A RuntimeException from window-surface creation is treated the same as an EGL_NO_SURFACE
        // result: logged, and the target is left empty.
        try {
            windowSurface =
                    EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, WINDOW_ATTRIBS, 0);
        } catch (RuntimeException e) {
            Log.e("ExoPlayerVideoOutput", "exo video target create failed owner=" + owner, e);
            windowSurface = EGL14.EGL_NO_SURFACE;
        }
        if (Objects.equals(windowSurface, EGL14.EGL_NO_SURFACE)) {
            logEglError("eglCreateWindowSurface");
            return;
        }
        // Target fields are stored only after the window surface exists, then the target is
        // cleared to black until a frame is drawn.
        this.targetEglSurface = windowSurface;
        countGlCall();
        this.targetSurface = surface;
        this.owner = owner;
        this.targetWidth = width;
        this.targetHeight = height;
        PlaybackFrameFenceLogger stats = this.callbacks;
        if (stats.player.s()) {
            stats.toLogString();
        }
        clearTarget();
    }

    public final void releaseTarget() {
        String previousOwner = this.owner;
        // The context is unbound before the surface is destroyed, so the surface being destroyed
        // is not current.
        if (!Objects.equals(targetEglSurface, EGL14.EGL_NO_SURFACE)) {
            EGLSurface eglSurface = targetEglSurface;
            EGL14.eglMakeCurrent(
                    eglDisplay,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            if (EGL14.eglDestroySurface(eglDisplay, eglSurface)) {
                countEglCall();
            } else {
                logEglError("eglDestroySurface:target");
            }
            this.targetEglSurface = EGL14.EGL_NO_SURFACE;
        }
        targetSurface = null;
        // The stats hook runs only when a target had an owner; owner and size are reset even when
        // no EGL surface existed.
        if (previousOwner != null) {
            PlaybackFrameFenceLogger stats = this.callbacks;
            if (stats.player.s()) {
                stats.toLogString();
            }
        }
        this.owner = null;
        this.targetWidth = 1;
        this.targetHeight = 1;
    }

    /**
     * Latches pending frames, then either draws the latest texture to the target or falls back to
     * a pbuffer latch or a black clear, rescheduling while there is more work.
     */
    public final void renderFrame(boolean allowPbuffer) {
        PlaybackFrameFenceLogger stats = this.callbacks;
        androidx.lifecycle.m_2 modeHolder = stats.player;
        SurfaceTexture surfaceTexture = this.surfaceTexture;
        if (surfaceTexture == null) {
            return;
        }
        if (pendingFrames > 0) {
            boolean frameStable = isFrameStable();
            // In SWAP_ONLY mode with a stable frame, pending frames are reported and dropped
            // without being latched.
            if ((GlSwapMode) modeHolder.b == GlSwapMode.SWAP_ONLY && frameStable) {
                stats.onPlaybackEvent(pendingFrames);
                pendingFrames = 0;
                pendingTimestamp = 0L;
            } else if (!drainFrames(surfaceTexture, 8)) {
                return;
            }
        }
        // With nothing latched yet or no target, nothing is drawn; if allowPbuffer is set, one
        // image is latched through the pbuffer so frameUpdated becomes true.
        if (!frameUpdated || Objects.equals(targetEglSurface, EGL14.EGL_NO_SURFACE)) {
            if (!frameUpdated && allowPbuffer) {
                boolean frameStable = isFrameStable();
                if ((GlSwapMode) modeHolder.b == GlSwapMode.SWAP_ONLY && frameStable) {
                    stats.onPlaybackEvent(pendingFrames);
                    pendingFrames = 0;
                    pendingTimestamp = 0L;
                } else if (makeCurrent(pbufferSurface)) {
                    try {
                        modeHolder.s();
                        surfaceTexture.updateTexImage();
                    } catch (RuntimeException e) {
                        stats.onLoadingChanged(false);
                        maybeScheduleFrame();
                        return;
                    }
                    try {
                        stats.onLoadingChanged(true);
                        surfaceTexture.getTransformMatrix(this.textureMatrix);
                        this.lastTimestamp = surfaceTexture.getTimestamp();
                        pendingFrames = 0;
                        pendingTimestamp = 0L;
                        this.frameUpdated = true;
                    } catch (RuntimeException e) {
                    }
                }
            }
            maybeScheduleFrame();
            return;
        }
        long currentFrameId = frameId;
        // A frame id that is neither presented nor completed shows black instead of a stale image;
        // for example, frameId 5 with presentedFrameId 4 and completedFrameId 4 clears the target.
        if (currentFrameId > 0 && presentedFrameId != currentFrameId && completedFrameId != currentFrameId) {
            clearTarget();
            maybeScheduleFrame();
            return;
        }
        // ACQUIRE_ONLY mode latches frames but never draws to the window surface.
        if ((GlSwapMode) modeHolder.b == GlSwapMode.ACQUIRE_ONLY) {
            if (modeHolder.s()) {
                stats.logIfDue();
            }
            maybeScheduleFrame();
            return;
        }
        if (makeCurrent(targetEglSurface)) {
            RenderViewport viewport = computeViewport();
            GLES20.glViewport(viewport.originX, viewport.originY, viewport.width, viewport.height);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(16384);
            GLES20.glUseProgram(shaderProgram);
            FloatBuffer floatBuffer = vertexBuffer;
            ((Buffer) floatBuffer).position(0);
            // Each vertex is 16 bytes (four floats): position at float offset 0 and texture
            // coordinates at float offset 2, both sharing the same stride.
            GLES20.glVertexAttribPointer(positionLocation, 2, 5126, false, 16, vertexBuffer);
            GLES20.glEnableVertexAttribArray(positionLocation);
            ((Buffer) floatBuffer).position(2);
            GLES20.glVertexAttribPointer(texCoordLocation, 2, 5126, false, 16, vertexBuffer);
            GLES20.glEnableVertexAttribArray(texCoordLocation);
            GLES20.glUniformMatrix4fv(matrixLocation, 1, false, textureMatrix, 0);
            GLES20.glActiveTexture(33984);
            GLES20.glBindTexture(36197, textureId);
            GLES20.glDrawArrays(5, 0, 4);
            GLES20.glBindTexture(36197, 0);
            GLES20.glDisableVertexAttribArray(positionLocation);
            GLES20.glDisableVertexAttribArray(texCoordLocation);
            long timestamp = lastTimestamp;
            // SurfaceTexture timestamps are in nanoseconds, as eglPresentationTimeANDROID expects;
            // a timestamp of 0 or less sends no presentation time.
            if (timestamp > 0) {
                EGLExt.eglPresentationTimeANDROID(eglDisplay, targetEglSurface, timestamp);
            }
            syncBeforeSwap();
            modeHolder.s();
            // A failed swap returns without rescheduling or notifying frameListener.
            if (!EGL14.eglSwapBuffers(eglDisplay, targetEglSurface)) {
                stats.onPlayingChanged(false);
                logEglError("eglSwapBuffers");
                return;
            }
            stats.onPlayingChanged(true);
            finishPbufferSwap();
            // presentedFrameId is updated before the listener is called, so each frame id is
            // reported once even if renderFrame runs again.
            if (currentFrameId > 0 && this.lastFrameId == currentFrameId && this.completedFrameId == currentFrameId
                    && this.presentedFrameId != currentFrameId) {
                this.presentedFrameId = currentFrameId;
                this.frameListener.invoke(currentFrameId);
            }
            maybeScheduleFrame();
        }
    }

    public final boolean initEgl() {
        // Both display and context must exist to skip setup; after a partial failure the next call
        // starts again from eglGetDisplay.
        if (!Objects.equals(eglDisplay, EGL14.EGL_NO_DISPLAY)
                && !Objects.equals(eglContext, EGL14.EGL_NO_CONTEXT)) {
            return true;
        }
        EGLDisplay display = EGL14.eglGetDisplay(0);
        this.eglDisplay = display;
        if (display.equals(EGL14.EGL_NO_DISPLAY)) {
            logEglError("eglGetDisplay");
            return false;
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            logEglError("eglInitialize");
            return false;
        }
        countGlCall();
        // The recordable config is tried first, and the default list only if that returns null.
        EGLConfig config = chooseEglConfig(RECORDABLE_EGL_CONFIG, "recordable");
        if (config == null) {
            config = chooseEglConfig(DEFAULT_EGL_CONFIG, "default");
        }
        eglConfig = config;
        if (config == null) {
            return false;
        }
        EGLContext context =
                EGL14.eglCreateContext(
                        eglDisplay,
                        config,
                        EGL14.EGL_NO_CONTEXT,
                        CONTEXT_ATTRIBS,
                        0
                );
        this.eglContext = context;
        if (context.equals(EGL14.EGL_NO_CONTEXT)) {
            logEglError("eglCreateContext");
            return false;
        }
        countGlCall();
        EGLSurface pbuffer =
                EGL14.eglCreatePbufferSurface(
                        eglDisplay,
                        eglConfig,
                        PBUFFER_ATTRIBS,
                        0
                );
        this.pbufferSurface = pbuffer;
        if (pbuffer.equals(EGL14.EGL_NO_SURFACE)) {
            logEglError("eglCreatePbufferSurface");
            return false;
        }
        countGlCall();
        return true;
    }

    public final boolean makeCurrent(EGLSurface eglSurface) {
        // The same surface is used for drawing and reading.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            logEglError("eglMakeCurrent");
            return false;
        }
        return true;
    }

    public final void countGlCall() {
        glCallCounter.incrementAndGet();
    }

    public final void countEglCall() {
        eglCallCounter.incrementAndGet();
    }

    /**
     * In PBUFFER_AFTER_SWAP mode the pbuffer is made current after each successful swap, so the
     * window surface does not stay bound.
     */
    public final void finishPbufferSwap() {
        androidx.lifecycle.m_2 modeHolder = callbacks.player;
        if ((GlSwapMode) modeHolder.b == GlSwapMode.PBUFFER_AFTER_SWAP
                && makeCurrent(pbufferSurface)) {
            modeHolder.s();
        }
    }

    /**
     * Schedules another frame while frames are pending, or continuously in SWAP_ONLY mode with a
     * stable frame and a target; never after release.
     */
    public final void maybeScheduleFrame() {
        androidx.lifecycle.m_2 modeHolder = this.callbacks.player;
        boolean frameStable = isFrameStable();
        boolean noTarget = Objects.equals(targetEglSurface, EGL14.EGL_NO_SURFACE);
        boolean continuousPresentation =
                (GlSwapMode) modeHolder.b == GlSwapMode.SWAP_ONLY
                        && frameStable
                        && !noTarget;
        if ((this.pendingFrames <= 0 && !continuousPresentation) || this.released) {
            return;
        }
        scheduleFrame();
    }

    /**
     * The flag is set before posting so a second call cannot post again, and it is reset if the
     * main handler rejects the task.
     */
    public final void scheduleFrame() {
        if (!this.released && !this.frameScheduled) {
            Choreographer choreographer = this.choreographer;
            if (choreographer != null) {
                this.frameScheduled = true;
                if (!this.mainHandler.post(new PipStateRunnable(2, this, choreographer))) {
                    this.frameScheduled = false;
                }
            }
        }
    }

    /**
     * In SYNC_BEFORE_SWAP mode glFinish blocks until all queued GL commands complete before the
     * swap.
     */
    public final void syncBeforeSwap() {
        androidx.lifecycle.m_2 modeHolder = callbacks.player;
        if ((GlSwapMode) modeHolder.b == GlSwapMode.SYNC_BEFORE_SWAP) {
            GLES20.glFinish();
            modeHolder.s();
        }
    }

    /**
     * STRETCH fills the target. Otherwise the video aspect (width times pixelAspect, divided by
     * height) picks the side that fills, and the result is centred, with the other side at least 1
     * pixel.
     */
    public final RenderViewport computeViewport() {
        VideoScaleMode videoScaleMode = this.scaleMode;
        if (videoScaleMode == VideoScaleMode.STRETCH) {
            return new RenderViewport(0, 0, this.targetWidth, this.targetHeight);
        }
        // 16:9 until a usable video size is known.
        float videoAspect = 1.7777778f;
        if (this.videoWidth > 0 && this.videoHeight > 0) {
            float scaledWidth = this.videoWidth * pixelAspect;
            float height = this.videoHeight;
            if (!(scaledWidth <= 0.0f) && !(height <= 0.0f)) {
                videoAspect = scaledWidth / height;
            }
        }
        float targetAspect = (float) this.targetWidth / this.targetHeight;
        int ordinal = videoScaleMode.ordinal();
        boolean fitWidth;
        // For example, video 2000x1000 (aspect 2) in a 1000x1000 target: ordinal 0 fits the width,
        // giving 1000x500 at (0, 250); ordinal 1 fits the height, giving 2000x1000 at (-500, 0);
        // ordinal 2 always fits the width.
        if (ordinal == 0) {
            fitWidth = targetAspect <= videoAspect;
        } else if (ordinal == 1) {
            fitWidth = targetAspect > videoAspect;
        } else if (ordinal == 2) {
            fitWidth = true;
        } else {
            throw new NoWhenBranchMatchedException();
        }
        int width;
        int height;
        if (fitWidth) {
            width = this.targetWidth;
            height = MathKt.roundToInt(width / videoAspect);
            if (height < 1) {
                height = 1;
            }
        } else {
            height = this.targetHeight;
            width = MathKt.roundToInt(height * videoAspect);
            if (width < 1) {
                width = 1;
            }
        }
        return new RenderViewport(
                MathKt.roundToInt((this.targetWidth - width) / 2.0f),
                MathKt.roundToInt((this.targetHeight - height) / 2.0f),
                width,
                height
        );
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure the cast to T is unchecked, so the original throwable is
        // rethrown unchanged; the RuntimeException return type lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
