/*
 * Steps 6, 7 and 8 release the EGL pbuffer surface, context and display; each is skipped when its
 * handle already holds the EGL_NO_ sentinel and resets the handle to that sentinel afterwards, so
 * repeating a step does nothing. Step 1 checks that the two call counters balance and throws
 * otherwise, and the other steps reset frame scheduling, frame bookkeeping, the choreographer or
 * the config. Every step returns Unit.
 */
package com.sytedor.tbg.wjapp.player;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Choreographer;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Performs one step of the video output's setup or teardown, selected by action.
 */
public final class VideoOutputCleanupTask implements Function0 {
    public final int action;
    public final ExoPlayerVideoOutput renderer;

    public VideoOutputCleanupTask(ExoPlayerVideoOutput renderer, int i) {
        this.action = i;
        this.renderer = renderer;
    }

    @Override
    public final Object invoke() {
        switch (action) {
            case 0: {
                ExoPlayerVideoOutput exoVideoOutput = renderer;
                long presentationTimeUs = exoVideoOutput.lastTimestamp;
                return Unit.INSTANCE;
            }
            case 1: {
                ExoPlayerVideoOutput exoVideoOutput = renderer;
                // Difference of the two counters, clamped at zero: 5 and 3 give 2 and throw, while
                // 3 and 5 give -2, clamp to 0 and pass.
                int unfinishedResources = exoVideoOutput.glCallCounter.get() - exoVideoOutput.eglCallCounter.get();
                if (unfinishedResources < 0) {
                    unfinishedResources = 0;
                }
                if (unfinishedResources != 0) {
                    throw new IllegalStateException(new StringBuilder("Exo video output cleanup incomplete unfinishedResources=").append(unfinishedResources).toString());
                }
                return Unit.INSTANCE;
            }
            case 2: {
                ExoPlayerVideoOutput exoVideoOutput = renderer;
                // The scheduled flag is cleared first, then a non-forced render (false) runs
                // unless the output was released.
                exoVideoOutput.frameScheduled = false;
                if (!exoVideoOutput.released) {
                    exoVideoOutput.renderFrame(false);
                }
                return Unit.INSTANCE;
            }
            case 3: {
                ExoPlayerVideoOutput exoVideoOutput = renderer;
                // Choreographer.getInstance returns the instance bound to the calling thread's
                // Looper and throws on a thread without one, so this step must run on a looper
                // thread.
                exoVideoOutput.choreographer = Choreographer.getInstance();
            }
            break;
            case 4: {
                ExoPlayerVideoOutput exoVideoOutput = renderer;
                // Returns frame bookkeeping, size and aspect to their initial values, aspect 1
                // included, without touching EGL state.
                exoVideoOutput.pendingFrames = 0;
                exoVideoOutput.pendingTimestamp = 0L;
                exoVideoOutput.frameUpdated = false;
                exoVideoOutput.completedFrameId = 0L;
                exoVideoOutput.lastTimestamp = 0L;
                exoVideoOutput.videoWidth = 0;
                exoVideoOutput.videoHeight = 0;
                exoVideoOutput.pixelAspect = 1.0f;
            }
            break;
            case 5: {
                ExoPlayerVideoOutput exoVideoOutput = renderer;
                exoVideoOutput.frameScheduled = false;
            }
            break;
            case 6: {
                ExoPlayerVideoOutput exoVideoOutput = renderer;
                if (!Intrinsics.areEqual(exoVideoOutput.pbufferSurface, EGL14.EGL_NO_SURFACE)) {
                    // Success counts an EGL call and failure is only logged; either way the handle
                    // becomes EGL_NO_SURFACE so it is never destroyed twice.
                    if (EGL14.eglDestroySurface(exoVideoOutput.eglDisplay, exoVideoOutput.pbufferSurface)) {
                        exoVideoOutput.countEglCall();
                    } else {
                        ExoPlayerVideoOutput.logEglError("eglDestroySurface:pbuffer");
                    }
                    EGLSurface pbufferSurface = EGL14.EGL_NO_SURFACE;
                    Intrinsics.checkNotNullExpressionValue(pbufferSurface, "EGL_NO_SURFACE");
                    exoVideoOutput.pbufferSurface = pbufferSurface;
                }
                return Unit.INSTANCE;
            }
            case 7: {
                ExoPlayerVideoOutput exoVideoOutput = renderer;
                if (!Intrinsics.areEqual(exoVideoOutput.eglContext, EGL14.EGL_NO_CONTEXT)) {
                    // Same pattern as the surface step; it passes eglDisplay, so it must run
                    // before step 8 replaces the display.
                    if (EGL14.eglDestroyContext(exoVideoOutput.eglDisplay, exoVideoOutput.eglContext)) {
                        exoVideoOutput.countEglCall();
                    } else {
                        ExoPlayerVideoOutput.logEglError("eglDestroyContext");
                    }
                    EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
                    Intrinsics.checkNotNullExpressionValue(eglContext, "EGL_NO_CONTEXT");
                    exoVideoOutput.eglContext = eglContext;
                }
                return Unit.INSTANCE;
            }
            case 8: {
                ExoPlayerVideoOutput exoVideoOutput = renderer;
                if (!Intrinsics.areEqual(exoVideoOutput.eglDisplay, EGL14.EGL_NO_DISPLAY)) {
                    // After this step eglDisplay holds EGL_NO_DISPLAY, so steps 6 and 7 run later
                    // would pass that sentinel to their destroy calls.
                    if (EGL14.eglTerminate(exoVideoOutput.eglDisplay)) {
                        exoVideoOutput.countEglCall();
                    } else {
                        ExoPlayerVideoOutput.logEglError("eglTerminate");
                    }
                    EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
                    Intrinsics.checkNotNullExpressionValue(eglDisplay, "EGL_NO_DISPLAY");
                    exoVideoOutput.eglDisplay = eglDisplay;
                }
                return Unit.INSTANCE;
            }
            default: {
                ExoPlayerVideoOutput exoVideoOutput = renderer;
                // Any other action drops the chosen EGL config.
                exoVideoOutput.eglConfig = null;
            }
            break;
        }
        return Unit.INSTANCE;
    }
}
