/*
 * Shows a native player's video in a picture-in-picture window. onCreate sizes a fixed surface
 * buffer from intent extras, registers a broadcast receiver for four window control actions, and
 * becomes an observer of the current PlayerCore. SurfaceHolder callbacks then attach or release
 * that surface through attachSurface and detachSurface, always tagged with ownerTag. Player
 * snapshots and control actions rebuild the window's PictureInPictureParams. Leaving
 * picture-in-picture, stopping or being destroyed runs resumePlayback, which saves state in
 * FlutterHostTracker and calls launchRestoreActivity, then scheduleFinish; the tracker's static
 * fields are changed only while holding its lock.
 */
package com.sytedor.tbg.wjapp.player;

import kotlin.Pair;
import compat.PipCompatApi31;
import app.foreground.DispatchTask3;
import app.foreground.EligibilityChanged;
import app.foreground.ForegroundTimeoutTracker;
import app.foreground.ReceiverDispatch;
import platform.PipCompatApi33;
import pip.PipStateRunnable;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Rational;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

// Compact PiP player window; the surface follows the video aspect ratio.
public final class PipPlayerActivity extends Activity implements
        SurfaceHolder.Callback,
        PipHost,
        PlayerBackendMarker {

    /**
     * Broadcast actions carried by the window's RemoteActions; the receiver's filter and
     * handleAction match these same strings.
     */
    private static final String ACTION_SKIP_BACK   = "com.sytedor.tbg.wjapp.x0.a0";
    private static final String ACTION_PLAY_PAUSE  = "com.sytedor.tbg.wjapp.x0.a1";
    private static final String ACTION_SKIP_FWD    = "com.sytedor.tbg.wjapp.x0.a2";
    private static final String ACTION_CLOSE       = "com.sytedor.tbg.wjapp.x0.a3";

    /**
     * Each action gets its own PendingIntent request code, so the four broadcasts stay separate
     * PendingIntents.
     */
    private static final int REQ_SKIP_BACK  = 1001;
    private static final int REQ_PLAY_PAUSE = 1002;
    private static final int REQ_SKIP_FWD   = 1003;
    private static final int REQ_CLOSE      = 1004;

    /** Fall back screen dimensions (px) */
    public int screenWidth;
    public int screenHeight;

    /**
     * Unique per instance through the identity hash, and passed with every attach and release so
     * the core can tell this window's surface claims from those of another holder.
     */
    public final String ownerTag = "pip:" + System.identityHashCode(this);
    /**
     * Becomes true the first time the window enters picture-in-picture and never goes back to
     * false; it decides whether leaving, stopping or destroying must hand playback back.
     */
    public boolean pipEngaged           = false;
    public boolean hostResumed          = false;
    public boolean finishScheduled      = false;
    public boolean finishPosted         = false;
    public boolean postResumeDone       = false;
    public boolean resumeCompleted      = false;
    public boolean inPipMode            = false;
    public boolean isStarted            = false;
    /**
     * Sentinel for lastAspectWidth and lastAspectHeight. resolveAspectSize never returns 0, so the
     * first updatePipParams call always applies.
     */
    public static final int NO_STATE = 0;

    public boolean restoreStarted       = false;
    /**
     * Read by scheduleFinish: at 8 or more the finish post waits 1000 ms instead of 240 ms.
     * Nothing shown here changes it.
     */
    public int finishAttempts;

    /**
     * Aspect from the "x0" and "x1" extras. Missing or non-positive values fall back to 16 and 9.
     */
    public int intentWidth  = 16;
    public int intentHeight = 9;
    public boolean sizeFromIntent = false;
    /**
     * Fixed buffer size given to the SurfaceHolder. onCreate recomputes both so the long side is
     * 640 px.
     */
    public int videoWidth   = 16;
    public int videoHeight  = 9;

    /**
     * Lets onCreate register only once and onDestroy unregister only what was registered.
     */
    public boolean receiverRegistered = false;
    /**
     * Null until the first successful updatePipParams, so the first equality check fails and the
     * params get applied.
     */
    public Boolean lastShowControls = null;
    public int lastAspectWidth = NO_STATE;
    public int lastAspectHeight = NO_STATE;
    public SurfaceView surfaceView;
    /** Current surface; released from the player when it goes away. */
    public Surface surface = null;
    /**
     * Size last passed to attachSurface, kept so attachCurrentSurface can reattach at the same
     * size. It is reset to 0 whenever the surface goes away.
     */
    public int lastWidth     = 0;
    public int lastHeight    = 0;
    /**
     * Allows only one pending retry post; scheduleRetry checks it and sets it, and a successful
     * attach or a destroyed surface clears it.
     */
    public boolean retryScheduled = false;
    public int     retryCount     = 0;
    private static final int MAX_RETRIES = 6;

    /**
     * Receives the broadcasts from the PiP actions; onCreate registers it and onDestroy
     * unregisters it.
     */
    public final ReceiverDispatch actionReceiver = new ReceiverDispatch(4, this);

    /**
     * Observer callback from the PlayerCore. It can arrive on any thread, so work off the main
     * looper is re-posted and only the UI thread touches PiP params.
     */
    @Override
    public void onPlayerSnapshot(@NonNull NativePlayerState state) {
        if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            runOnUiThread(new PipStateRunnable(4, this, state));
            return;
        }
        // Not forced, so updatePipParams skips the rebuild unless the aspect or the play state
        // changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode()) {
            updatePipParams(state, false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Picture-in-picture needs API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Finishes without registering anything or adding a view, so onDestroy only meets the
            // default field values.
            finish();
            return;
        }

        // With no live player core there is nothing to show, so the activity closes at once.
        PlayerCore core = NativePlayerCoreHolder.INSTANCE.current();
        if (core == null) {
            finish();
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // getIntExtra gives the default only when the extra is missing; an explicit 0 or a
        // negative value is caught by the > 0 check on the next line.
        int widthExtra  = getIntent() != null ? getIntent().getIntExtra("x0", 16) : 16;
        intentWidth  = widthExtra > 0 ? widthExtra : 16;
        int heightExtra = getIntent() != null ? getIntent().getIntExtra("x1", 9) : 9;
        intentHeight = heightExtra > 0 ? heightExtra : 9;
        // Only when "x2" is true do the intent sizes affect the buffer or, later,
        // resolveAspectSize.
        sizeFromIntent = getIntent() != null && getIntent().getBooleanExtra("x2", false);
        {
            // Ratio is clamped to 0.41841003 .. 2.39. Example: a 4:3 intent gives 1.333, so 640 by
            // round(480) = 480; 9:16 gives 0.5625, so round(360) = 360 by 640; 1:3 is clamped up
            // to 0.41841003, giving 268 by 640.
            float ar = Math.min(Math.max(
                    (sizeFromIntent && intentWidth > 0 ? intentWidth : 16)
                            / (float) (sizeFromIntent && intentHeight > 0 ? intentHeight : 9),
                    0.41841003f), 2.39f);
            // Fixed buffer size: 640 px on the long side, matching the aspect ratio.
            if (ar >= 1f) {
                videoWidth  = 640;
                videoHeight = Math.max(1, Math.round(640 / ar));
            } else {
                videoWidth  = Math.max(1, Math.round(640 * ar));
                videoHeight = 640;
            }
        }
        // Screen size cached for isNearFullScreen, which reads the display metrics again only when
        // these are 0.
        screenWidth  = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_SKIP_BACK);
            filter.addAction(ACTION_PLAY_PAUSE);
            filter.addAction(ACTION_SKIP_FWD);
            filter.addAction(ACTION_CLOSE);

            // From API 33 a runtime receiver must declare whether it is exported; the helper
            // registers it as not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                AndroidPipHelper.registerNotExportedReceiver(this, actionReceiver, filter);
            } else {
                registerReceiver(actionReceiver, filter);
            }
            receiverRegistered = true;
        }

        surfaceView = new SurfaceView(this);
        // A fixed size makes the buffer independent of the small PiP layout; surfaceChanged then
        // passes this size rather than the layout's.
        surfaceView.getHolder().setFixedSize(videoWidth, videoHeight);
        surfaceView.getHolder().addCallback(this);

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        layout.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        setContentView(layout);

        // From here on onPlayerSnapshot calls can arrive; onDestroy removes this observer before
        // it tears down the surface.
        core.addObserver(this);
        synchronized (FlutterHostTracker.INSTANCE) {
        }
        // Stored as a weak reference so the tracker does not keep a destroyed activity alive;
        // onDestroy clears it only if it still points at this instance.
        synchronized (FlutterHostTracker.INSTANCE) {
            FlutterHostTracker.pipFlutterHost = new WeakReference<>(this);
        }
    }

    /**
     * The buffer size is used, not the view size, because setFixedSize already fixed it.
     */
    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surface = holder.getSurface();
        attachSurface(videoWidth, videoHeight, surface, "surfaceCreated");
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        Surface surface = holder.getSurface();
        if (surface == null) return;
        this.surface = surface;
        // Prefer the fixed buffer size over the reported layout size.
        attachSurface(
                videoWidth  > 0 ? videoWidth  : width,
                videoHeight > 0 ? videoHeight : height,
                surface,
                "surfaceChanged"
        );
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // Surface lost after the window left PiP: playback is handed back before the surface is
        // released.
        if (pipEngaged && !inPipMode) {
            resumePlayback("X0.surfaceDestroyed", null);
        } else if (pipEngaged) {
            // Still in PiP: only hide the surface.
            hideSurfaceView();
        }
        // Releases the old surface first; the reset fields after it give the next surface a fresh
        // retry count and no stale size.
        detachSurface("surfaceDestroyed");
        surface = null;
        lastWidth  = 0;
        lastHeight = 0;
        retryScheduled = false;
        retryCount     = 0;
    }


    @Override
    public void onPostResume() {
        super.onPostResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Runs once per activity; the posted task runs after the view is attached to its window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !postResumeDone) {
            postResumeDone = true;
            surfaceView.post(new TaskRunnable(6, this));
        }
    }

    /**
     * Attach policy: while the host has not resumed and the activity is not finishing, the surface
     * attaches only in PiP and is deferred otherwise; once the host has resumed or finishing has
     * begun, it is ignored. Non-MPV backends then attach at once, while MPV waits for a fitting
     * size.
     */
    public void attachSurface(int width, int height, @NonNull Surface surface, @NonNull String reason) {
        PlayerCore core = NativePlayerCoreHolder.INSTANCE.current();
        if (core == null) return;

        // Clamped to at least 1 so the aspect division below can never divide by zero.
        width  = Math.max(1, width);
        height = Math.max(1, height);
        lastWidth  = width;
        lastHeight = height;

        NativePipAttachPolicy policy = !hostResumed && !isFinishing()
                ? (!inPipMode ? NativePipAttachPolicy.DEFER_UNTIL_PIP_ACTIVE : NativePipAttachPolicy.ATTACH)
                : NativePipAttachPolicy.IGNORE_CLOSING;
        switch (policy) {
            case IGNORE_CLOSING -> { isFinishing(); return; }
            case DEFER_UNTIL_PIP_ACTIVE -> { return; }
            default -> { }
        }

        // The backend slot is expected to be filled whenever a core exists; an empty slot is
        // treated as a broken state.
        PreparedBackend backend = (PreparedBackend) core.backendSlot.current;
        if (backend == null) {
            throw new IllegalStateException("Native player backend slot is unusable");
        }
        if (backend.kind != PlayerBackendType.MPV) {
            core.attachSurface(width, height, surface, ownerTag);
            return;
        }

        // MPV: wait until the surface size fits the video aspect ratio, at most MAX_RETRIES times.
        if (isNearFullScreen(width, height)) {
            // A surface covering most of the screen is taken to be the activity's size before the
            // PiP window shrinks, so attaching waits for a later size.
            scheduleRetry(reason);
            return;
        }

        if (width > 0 && height > 0) {
            if (!isNearFullScreen(width, height)) {
                // Tolerance is the larger of 0.25 and 18% of the clamped ratio. Example: 16:9 =
                // 1.778 gives 0.32, so 640x360 (1.778) attaches while 400x400 (1.0, off by 0.778)
                // retries; once retryCount reaches MAX_RETRIES it attaches anyway.
                Pair snapshot = resolveAspectSize(core.snapshot());
                float aspectRatio = Math.min(Math.max(
                        ((Number) snapshot.getFirst()).intValue() / (float) ((Number) snapshot.getSecond()).intValue(),
                        0.5f),
                        2.39f
                );
                float tolerance = Math.max(0.25f, aspectRatio * 0.18f);
                boolean aspectMatches = Math.abs((width / (float) height) - aspectRatio) <= tolerance;
                if (!aspectMatches && retryCount < MAX_RETRIES) {
                    scheduleRetry(reason);
                    return;
                }
            }
            // Clears the retry state before attaching, so a later size change starts counting
            // again from zero.
            retryCount     = 0;
            retryScheduled = false;
            core.attachSurface(width, height, surface, ownerTag);
            return;
        }

        if (retryCount >= MAX_RETRIES) {
            retryCount     = 0;
            retryScheduled = false;
            core.attachSurface(width, height, surface, ownerTag);
            return;
        }

        scheduleRetry(reason);
    }

    /**
     * Size fallback chain: last attached size, then the holder's current frame, then the fixed
     * buffer size. Does nothing when no surface is held.
     */
    public void attachCurrentSurface(@NonNull String reason) {
        if (this.surface == null) return;
        Rect frame = surfaceView.getHolder().getSurfaceFrame();
        int w = lastWidth  > 0 ? lastWidth  : (frame.width()  > 0 ? frame.width()  : videoWidth);
        int h = lastHeight > 0 ? lastHeight : (frame.height() > 0 ? frame.height() : videoHeight);
        attachSurface(w, h, this.surface, reason);
    }

    /**
     * Posts a DelayedActivityTask in mode 2 on the view's queue: 80 ms normally, 500 ms once the
     * retry limit is reached.
     */
    public void scheduleRetry(@NonNull String reason) {
        if (retryScheduled) return;
        retryScheduled = true;
        surfaceView.postDelayed(new DelayedActivityTask(this, reason, 2), retryCount >= MAX_RETRIES ? 500 : 80);
    }

    // Releases the current surface from the player.
    public void detachSurface(@NonNull String reason) {
        // Leaves this.surface set; callers that own the teardown null it themselves afterwards.
        Surface surface = this.surface;
        if (surface == null) return;

        PlayerCore core = NativePlayerCoreHolder.INSTANCE.current();
        if (core != null) {
            core.releaseSurface(surface, ownerTag, reason);
        }
    }

    /** True when the frame nearly fills the screen. */
    public boolean isNearFullScreen(int width, int height) {
        // Example on a 1080x2400 screen: true only when height >= 1560 and width >= 810; both
        // conditions must hold.
        if (width <= 0 || height <= 0) return false;
        int hActivity = screenHeight > 0 ? screenHeight : getResources().getDisplayMetrics().heightPixels;
        int wActivity = screenWidth  > 0 ? screenWidth  : getResources().getDisplayMetrics().widthPixels;
        return height >= hActivity * 0.65f && width >= wActivity * 0.75f;
    }

    /**
     * Hides the surface view if it is visible.
     */
    public void hideSurfaceView() {
        if (surfaceView != null && surfaceView.getVisibility() == android.view.View.VISIBLE) {
            surfaceView.setVisibility(android.view.View.INVISIBLE);
        }
    }

    /**
     * One-shot: restoreStarted is never reset, so only the first caller hides the view and
     * releases the surface; the reason is prefixed with "restoreStarted:" for the core.
     */
    public void restorePlayback(@NonNull String reason) {
        if (restoreStarted || surface == null) return;
        restoreStarted = true;
        // The view is hidden before the release, so it goes blank rather than keeping the surface
        // on screen.
        hideSurfaceView();

        PlayerCore core = NativePlayerCoreHolder.INSTANCE.current();
        if (core != null) {
            core.releaseSurface(surface, ownerTag, "restoreStarted:" + reason);
        }

    }

    // --------------------------------------------------------------------------
    //  Close / restore to Flutter
    // --------------------------------------------------------------------------

    public void scheduleFinish(@NonNull String reason) {
        // Two paths. If FlutterHostTracker reports the host resumed, the surface is released and
        // mode 0 is posted after 240 ms, guarded by finishPosted. Otherwise mode 1 is posted,
        // guarded by finishScheduled, after 240 ms or 1000 ms once finishAttempts reaches 8.
        if (isFinishing() || finishPosted) return;

        // The tracker flag is copied under its lock and used after the lock is released.
        boolean restoringHost;
        synchronized (FlutterHostTracker.INSTANCE) {
            restoringHost = FlutterHostTracker.hostResumed;
        }
        if (restoringHost) {
            // Without a view there is no queue to post on, so nothing is scheduled and
            // finishPosted stays false for a later call.
            if (surfaceView == null) return;
            finishPosted = true;
            restorePlayback(reason + ":finish");
            surfaceView.postDelayed(new DelayedActivityTask(this, reason, 0), 240);
            return;
        }

        if (finishScheduled || surfaceView == null) return;
        finishScheduled = true;
        long delayMs = finishAttempts >= 8 ? 1000 : 240;
        surfaceView.postDelayed(new DelayedActivityTask(this, reason, 1), delayMs);
    }

    /**
     * Order matters: lifecycle eligibility is recorded first, then the two early exits for a host
     * that already resumed or a closing activity, then the state flags, the tracker, the core and
     * finally the surface and params.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean inPipMode, @NonNull Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPipMode, newConfig);
        // Eligibility is the reverse of PiP mode: the activity counts as eligible only while it is
        // not in PiP.
        ForegroundTimeoutTracker.recordLifecycle(
                new EligibilityChanged(ForegroundTimeoutTracker.activityId(this), !inPipMode)
        );

        // The host already took playback back, so entering PiP again changes no flags and attaches
        // nothing.
        if (inPipMode && hostResumed) {
            PlayerCore hostReturnCore = NativePlayerCoreHolder.INSTANCE.current();
            if (hostReturnCore != null) hostReturnCore.snapshot();
            isFinishing();
            return;
        }

        if (inPipMode && isFinishing()) {
            PlayerCore closingCore = NativePlayerCoreHolder.INSTANCE.current();
            if (closingCore != null) closingCore.snapshot();
            return;
        }

        // pipEngaged is sticky, so a later exit from PiP still counts as having been in PiP.
        pipEngaged = pipEngaged || inPipMode;
        this.inPipMode = inPipMode;

        // Enter: unless a restore is under way, marks PiP active and resets the tracker. Exit:
        // stamps lastTransitionAt, but only when PiP was active or no time was recorded
        // (Long.MIN_VALUE), then saves empty state.
        if (inPipMode || pipEngaged) {
            synchronized (FlutterHostTracker.INSTANCE) {
                long now = ((Number) FlutterHostTracker.clock.invoke()).longValue();
                if (inPipMode) {
                    if (!FlutterHostTracker.restoring) {
                        FlutterHostTracker.enterInFlight = false;
                        FlutterHostTracker.pipActive = true;
                        FlutterHostTracker.restoring = false;
                        FlutterHostTracker.reset();
                    }
                } else {
                    FlutterHostTracker.enterInFlight = false;
                    if (FlutterHostTracker.pipActive || FlutterHostTracker.lastTransitionAt == Long.MIN_VALUE) {
                        FlutterHostTracker.lastTransitionAt = now;
                    }
                    FlutterHostTracker.pipActive = false;
                    FlutterHostTracker.INSTANCE.saveState(null, null, null);
                }
            }
        }

        PlayerCore core = NativePlayerCoreHolder.INSTANCE.current();

        if (core != null) {
            // The core is told the mode before the surface is attached below, so the attach
            // happens with the core already in PiP mode.
            core.setPictureInPicture("X0.onPictureInPictureModeChanged", inPipMode);
        }
        if (core != null) {
            core.snapshot();
        }

        if (inPipMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Entering PiP is when attachSurface's policy switches from defer to attach, so the
            // surface held so far is attached now.
            attachCurrentSurface("pipModeChanged");
            if (isInPictureInPictureMode()) {
                PlayerCore activeCore = NativePlayerCoreHolder.INSTANCE.current();
                if (activeCore != null) updatePipParams(activeCore.snapshot(), true);
            }
            FlutterHostTracker.INSTANCE.runOnMainThread("X0.onPictureInPictureModeChanged");
        } else if (!inPipMode && pipEngaged) {
            // Leaving PiP after having been in it: playback goes back, the surface is released and
            // the activity is set to close.
            resumePlayback("X0.onPictureInPictureModeChanged", null);
            detachSurface("pipModeChangedInactive");
            scheduleFinish("X0.onPictureInPictureModeChanged");
        }
    }
    /**
     * Stopping outside PiP means the window is no longer visible as a mini player.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (!isInPictureInPictureMode()) {
            if (pipEngaged) {
                resumePlayback("X0.onStop", null);
                scheduleFinish("X0.onStop");
            } else {
                // Never entered PiP, so there is no playback to hand back and the activity
                // finishes at once.
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order: stop snapshots, hand playback back, leave PiP in the core, release the
        // surface, drop callbacks and the receiver, then clear the tracker.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PlayerCore core = NativePlayerCoreHolder.INSTANCE.current();
        // Removed first so no further onPlayerSnapshot calls reach a dying activity.
        if (core != null) core.observers.remove(this);
        if (pipEngaged) resumePlayback("X0.onDestroy", null);
        if (core != null) core.setPictureInPicture("X0.onDestroy", false);
        detachSurface("activityDestroyed");
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(this);
        }
        surface = null;
        lastWidth  = 0;
        lastHeight = 0;
        retryScheduled = false;
        retryCount     = 0;
        // The flag is cleared before unregistering, so the IllegalArgumentException path also
        // leaves it false.
        if (receiverRegistered) {
            receiverRegistered = false;
            try {
                unregisterReceiver(actionReceiver);
            } catch (IllegalArgumentException ignore) {
                // Receiver was never attached.
            }
        }
        // Clears the shared host only when it still refers to this instance, so a newer activity
        // registered meanwhile is kept.
        synchronized (FlutterHostTracker.INSTANCE) {
            Reference<?> host = FlutterHostTracker.pipFlutterHost;
            if ((host != null ? (PlayerBackendMarker) host.get() : null) == this) {
                FlutterHostTracker.pipFlutterHost = null;
            }
        }
        synchronized (FlutterHostTracker.INSTANCE) {
            FlutterHostTracker.enterInFlight = false;
            FlutterHostTracker.pipActive = false;
            FlutterHostTracker.lastTransitionAt = ((Number) FlutterHostTracker.clock.invoke()).longValue();
            // During a restore the tracker is marked finished instead of reset, keeping the
            // restore state for the host.
            if (FlutterHostTracker.restoring) {
                FlutterHostTracker.markFinished("X0.onDestroy");
            } else {
                FlutterHostTracker.reset();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Off the main thread the request is re-posted and true is returned before anything has
     * resumed. Returns false when the window never reached PiP.
     */
    public boolean requestResume(int appLockMode, @NonNull String reason) {
        if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            runOnUiThread(new DispatchTask3(this, appLockMode, reason, 2));
            return true;
        }
        if (!pipEngaged && !inPipMode) return false;
        String resumeReason = "X0.flutterHostForeground:" + reason;
        // The lock mode goes through as nativePlayerId, so resumePlayback counts the call as
        // successful even when no restore activity launches.
        boolean resumed = resumePlayback(resumeReason, appLockMode);
        if (resumed) {
            scheduleFinish(resumeReason);
        }
        return resumed;
    }

    /**
     * Idempotent: after a completed resume it only registers the host task and returns true.
     * Returns true when launchRestoreActivity succeeded or a nativePlayerId was given, otherwise
     * false.
     */
    public boolean resumePlayback(@NonNull String reason, @Nullable Integer nativePlayerId) {
        if (resumeCompleted) {
            if (nativePlayerId != null) {
                FlutterHostTracker.INSTANCE.registerHostTask(
                        nativePlayerId,
                        reason + ":alreadyResumed");
            }
            return true;
        }
        // hostResumed set but not completed: skips the handover and only retries the launch below.
        if (hostResumed) {
            if (nativePlayerId != null) {
                FlutterHostTracker.INSTANCE.registerHostTask(
                        nativePlayerId,
                        reason + ":alreadyResumed");
            }
        }
        else {
            // First call: ids from the current snapshot are saved in the tracker under its lock,
            // then the surface is released twice over, first this window's own, then whichever
            // owner the core last recorded.
            hostResumed = true;
            NativePlayerCoreHolder holder = NativePlayerCoreHolder.INSTANCE;
            PlayerCore core = holder.current();
            // Any of the three ids stays null when no core or snapshot exists, and saveState
            // receives those nulls.
            NativePlayerState snapshot = core != null ? core.snapshot() : null;
            FlutterHostTracker tracker = FlutterHostTracker.INSTANCE;
            Long coreId = snapshot != null ? Long.valueOf(snapshot.coreId) : null;
            Long playerInstanceId = snapshot != null ? Long.valueOf(snapshot.playerInstanceId) : null;
            Long backendInstanceId = snapshot != null ? snapshot.backendInstanceId : null;
            synchronized (tracker) {
                long now = ((Number) FlutterHostTracker.clock.invoke()).longValue();
                FlutterHostTracker.enterInFlight = false;
                FlutterHostTracker.pipActive = false;
                if (FlutterHostTracker.lastTransitionAt == Long.MIN_VALUE) {
                    FlutterHostTracker.lastTransitionAt = now;
                }
                tracker.saveState(coreId, playerInstanceId, backendInstanceId);
            }
            restorePlayback(reason);
            PlayerCore currentCore = holder.current();
            if (currentCore != null) {
                String lastOwner = currentCore.surfaceOwner;
                if (lastOwner != null) {
                    currentCore.releaseSurface(null,
                            lastOwner,
                            reason);
                }
            }
            if (nativePlayerId != null) {
                tracker.registerHostTask(
                        nativePlayerId,
                        reason + ":alreadyResumed");
            }
        }

        // Runs on every non-completed call, so a failed launch is tried again by the next
        // resumePlayback.
        boolean launched = FlutterHostTracker.INSTANCE.launchRestoreActivity(this, reason);
        // Once true, resumeCompleted stays true and later calls take the early return.
        resumeCompleted = resumeCompleted || launched || nativePlayerId != null;
        if (!launched && nativePlayerId == null) return false;
        return true;
    }

    /**
     * Actions can also arrive as new intents to this activity, not only through the receiver.
     */
    @Override
    public void onNewIntent(@Nullable Intent intent) {
        super.onNewIntent(intent);
        String action = intent != null ? intent.getAction() : null;
        handleAction(action);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        PlayerCore core = NativePlayerCoreHolder.INSTANCE.current();
        if (core != null) {
            // -1 marks the low-memory callback, unlike the trim levels passed by onTrimMemory.
            core.reportBackendError(-1, "X0.onLowMemory");
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Reports running-low, running-critical and any level of TRIM_MEMORY_BACKGROUND or above;
        // while in PiP every level is reported.
        if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL
                || level >= TRIM_MEMORY_BACKGROUND || inPipMode) {
            PlayerCore core = NativePlayerCoreHolder.INSTANCE.current();
            if (core != null) core.reportBackendError(level, "X0.onTrimMemory");
        }
    }

    public void handleAction(@Nullable String action) {
        // Close is handled before the core lookup, so it still hands playback back when no core
        // exists.
        if (Intrinsics.areEqual(action, "com.sytedor.tbg.wjapp.x0.a3")) {
            PlayerCore closeCore = NativePlayerCoreHolder.INSTANCE.current();
            if (closeCore != null) closeCore.snapshot();
            resumePlayback("X0.closeAction", null);
            scheduleFinish("X0.closeAction");
            return;
        }

        PlayerCore core = NativePlayerCoreHolder.INSTANCE.current();
        if (core == null) return;
        NativePlayerState snapshot = core.snapshot();
        // Seeks are relative to the snapshot position. Example: back from 10_000 ms gives max(0,
        // -5_000) = 0.
        long pos = snapshot.positionMs;

        if (action == null) return;
        switch (action) {
            case "com.sytedor.tbg.wjapp.x0.a1" -> {
                // Counts as playing when either the player is playing or is set to play when
                // ready, the same test buildPipParams uses for its icon.
                if (snapshot.isPlaying || snapshot.playWhenReady) {
                    core.pause();
                } else {
                    core.play();
                }
            }
            case "com.sytedor.tbg.wjapp.x0.a0" -> {
                core.seekTo(Math.max(0L, pos - 15_000L));
            }
            case "com.sytedor.tbg.wjapp.x0.a2" -> {
                long fwd = pos + 15_000L;
                long dur = snapshot.durationMs;
                // Forward is capped only when the duration is known (> 0). Example: 95_000 ms with
                // a duration of 100_000 ms seeks to 100_000.
                core.seekTo(dur > 0L ? Math.min(fwd, dur) : fwd);
            }
            // Unknown actions return here, so the params below are refreshed only after a handled
            // action.
            default -> { return; }
        }

        // The params are forced so the play/pause icon changes at once.
        core.snapshot();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode()) {
            PlayerCore activeCore = NativePlayerCoreHolder.INSTANCE.current();
            if (activeCore != null) {
                updatePipParams(activeCore.snapshot(), true);
            }
        }
    }

    /** Maps source metadata to PiP aspect: metadata, then intent, then 16:9. */
    public Pair resolveAspectSize(NativePlayerState snapshot) {
        // A video size counts only when both sides are positive; otherwise the intent size is used
        // if "x2" was set, and 16:9 if not. Every branch returns positive values.
        int mediaWidth = snapshot != null && snapshot.videoSize != null
                ? snapshot.videoSize.width
                : 0;
        int mediaHeight = snapshot != null && snapshot.videoSize != null
                ? snapshot.videoSize.height
                : 0;
        if (mediaWidth > 0 && mediaHeight > 0) {
            return new Pair(mediaWidth, mediaHeight);
        }
        if (sizeFromIntent && intentWidth > 0 && intentHeight > 0) {
            return new Pair(intentWidth, intentHeight);
        }
        return new Pair(16, 9);
    }
    public void updatePipParams(@NonNull NativePlayerState snapshot, boolean force) {
        // Does nothing below API 26 or outside PiP, so the cached values only track what was
        // actually applied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !isInPictureInPictureMode()) return;

        Pair aspectSize = resolveAspectSize(snapshot);
        int aspectWidth = ((Number) aspectSize.getFirst()).intValue();
        int aspectHeight = ((Number) aspectSize.getSecond()).intValue();
        boolean showControls = snapshot.isPlaying || snapshot.playWhenReady;

        // Unless forced, the rebuild is skipped when neither the aspect nor the play state
        // changed.
        if (!force
                && lastAspectWidth == aspectWidth
                && lastAspectHeight == aspectHeight
                && Intrinsics.areEqual(lastShowControls, showControls)) {
            return;
        }

        // The cached values are written only after a successful set, so a failed call is tried
        // again on the next snapshot.
        try {
            setPictureInPictureParams(buildPipParams(snapshot));
            lastAspectWidth = aspectWidth;
            lastAspectHeight = aspectHeight;
            lastShowControls = showControls;
        } catch (RuntimeException ignored) {
            // Keep the previously applied params.
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    @NonNull
    public PictureInPictureParams buildPipParams(@NonNull NativePlayerState snapshot) {
        Pair aspectSize = resolveAspectSize(snapshot);
        int mediaWidth = ((Number) aspectSize.getFirst()).intValue();
        int mediaHeight = ((Number) aspectSize.getSecond()).intValue();
        // The fallbacks never apply, since resolveAspectSize returns positive values only.
        int aspectWidth = mediaWidth > 0 ? mediaWidth : 16;
        int aspectHeight = mediaHeight > 0 ? mediaHeight : 9;
        // Example: 9:20 = 0.45 becomes 1:2, 21:9 = 2.33 stays 21:9, and 32:9 = 3.56 becomes
        // 239:100.
        float ratio = (float) aspectWidth / aspectHeight;
        // Aspect ratio clamped to 1:2 .. 2.39:1.
        PictureInPictureParams.Builder builder = AndroidPipHelper.newPipParamsBuilder()
                .setAspectRatio(ratio < 0.5f ? new Rational(1, 2)
                        : ratio > 2.39f ? new Rational(239, 100)
                        : new Rational(aspectWidth, aspectHeight));

        boolean isPlaying = snapshot.isPlaying || snapshot.playWhenReady;

        // Three actions in a fixed order: rewind, play or pause, forward. The middle icon and
        // title follow the play state given to this snapshot.
        builder.setActions(Arrays.asList(
                buildRemoteAction(
                        ACTION_SKIP_BACK,
                        android.R.drawable.ic_media_rew,
                        REQ_SKIP_BACK,
                        "Rewind"),
                buildRemoteAction(
                        ACTION_PLAY_PAUSE,
                        isPlaying
                                ? android.R.drawable.ic_media_pause
                                : android.R.drawable.ic_media_play,
                        REQ_PLAY_PAUSE,
                        isPlaying ? "Pause" : "Play"),
                buildRemoteAction(
                        ACTION_SKIP_FWD,
                        android.R.drawable.ic_media_ff,
                        REQ_SKIP_FWD,
                        "Forward")
        ));

        // The close action is only set from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Applied on API 31 and above whenever these params are built.
            PipCompatApi31.setAutoEnterEnabled(builder);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PipCompatApi33.setCloseAction(builder, buildRemoteAction(
                    ACTION_CLOSE,
                    android.R.drawable.ic_menu_close_clear_cancel,
                    REQ_CLOSE,
                    "Close"));
        }
        return builder.build();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    @NonNull
    public RemoteAction buildRemoteAction(
            @NonNull String action, int iconRes, int requestCode, @NonNull String title) {
        // The package is set on the Intent, so the broadcast goes only to this app, where the
        // not-exported receiver can take it.
        Intent intent = new Intent(action).setPackage(getPackageName());
        // FLAG_IMMUTABLE is required on API 31 and above; FLAG_UPDATE_CURRENT replaces the extras
        // of a matching existing PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(
                this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AndroidPipHelper.noOp();
        return AndroidPipHelper.createRemoteAction(
                Icon.createWithResource(this, iconRes), title, title, pi);
    }

}
