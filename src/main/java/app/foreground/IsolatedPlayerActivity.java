package app.foreground;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.embedding.engine.FlutterEngine;
import android.content.Context;
import app.sequence.SequenceSeedAction;
import com.sytedor.tbg.wjapp.MainActivity;
import com.sytedor.tbg.wjapp.player.NativePlayerParkOutcome;
import com.sytedor.tbg.wjapp.player.NativePlayerCoreHolder;

import java.util.Collections;

/**
 * Base host for native-player Activities that run on an engine leased from {@link EngineManager},
 * expose the player method channel and keep the screen on while visible. Subclasses supply only
 * their theme mode.
 */
public abstract class IsolatedPlayerActivity extends MainActivity {

    public MethodChannel methodChannel;
    public Long activityLeaseId;
    // One-shot guard so the detached-JNI touch race finishes this Activity only once.
    public boolean touchGuardTripped = false;

    /**
     * The engine is leased from EngineManager, so this Activity never destroys it.
     */
    @Override public final boolean shouldDestroyEngineWithHost() { return false; }

    /**
     * Leases an engine for this Activity, releasing any lease it already held, and registers the
     * lease with the engine manager.
     */
    @Override
    public final FlutterEngine provideFlutterEngine(Context context) {
        // The new engine is in hand before any previous lease is released, so a repeated call
        // never leaves this Activity without an engine between the two steps.
        FlutterEngine engine = EngineManager.acquireEngine(
                context, "activityProvide",
                Collections.singletonMap("themeMode", getThemeMode()));
        Long previousLease = this.activityLeaseId;
        if (previousLease != null) {
            EngineManager.releaseHost(previousLease, "activityProvideReplaced:" + getClass().getSimpleName());
        }
        String owner = "activityProvide:" + getClass().getSimpleName();
        // Lease ids go up by one per lease. If lastLeaseId is 4, this lease gets 5 and the counter
        // is left at 5.
        long leaseId = EngineManager.lastLeaseId + 1L;
        EngineManager.lastLeaseId = leaseId;
        HostLease lease = new HostLease(leaseId, engine, EngineManager.generation, owner,
                SystemClock.uptimeMillis());
        EngineManager.hosts.put(leaseId, lease);
        // A new lease cancels any close in progress or queued, so the engine just leased is not
        // shut down beneath this Activity.
        if (EngineManager.destroyScheduled || EngineManager.pendingDestroy != null) {
            EngineManager.cancelPendingDestroy();
        }
        EngineManager.retainEngine(engine);
        EngineManager.describeState();
        // The id is stored last. onDestroy releases whatever id is held here, and a later call to
        // this method releases it before leasing again.
        this.activityLeaseId = leaseId;
        return engine;
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine engine) {
        setupChannels(engine);
        // The handler keeps a reference to this Activity until onDestroy clears it.
        MethodChannel channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "x0.i1");
        channel.setMethodCallHandler(new ChannelHandler2(0, this));
        this.methodChannel = channel;
    }

    // A touch can reach a FlutterJNI that is no longer attached to native code. Only that
    // RuntimeException, and only when it was thrown on the Flutter touch dispatch path, is swallowed;
    // the Activity is then finished once.
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (RuntimeException e) {
            String msg = e.getMessage();
            boolean jniRace = msg != null
                    && msg.contains("FlutterJNI is not attached to native");
            if (!jniRace) throw e;

            // Both must hold: a FlutterJNI frame from the attach check or the pointer-packet send,
            // and a touch dispatch frame. Otherwise the exception is rethrown unchanged.
            boolean flutterTouchPath = false, touchDispatchFrame = false;
            for (StackTraceElement frame : e.getStackTrace()) {
                if ("io.flutter.embedding.engine.FlutterJNI".equals(frame.getClassName())
                        && ("ensureAttachedToNative".equals(frame.getMethodName())
                                || "dispatchPointerDataPacket".equals(frame.getMethodName()))) {
                    flutterTouchPath = true;
                }
                if ("onTouchEvent".equals(frame.getMethodName())
                        || "dispatchTouchEvent".equals(frame.getMethodName())
                        || "dispatchPointerDataPacket".equals(frame.getMethodName())) {
                    touchDispatchFrame = true;
                }
            }
            if (flutterTouchPath && touchDispatchFrame) {
                // Later touches in the same race are still consumed but are not logged, and do not
                // finish the Activity again.
                if (!touchGuardTripped) {
                    touchGuardTripped = true;
                    Log.e("XhtIsolatedPlayer", "isolated player detached FlutterJNI touch guarded state="
                            + EngineManager.describeState(), e);
                    if (!isFinishing()) finish();
                }
                return true;
            }
            throw e;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the screen on while the player is shown.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public final void onDestroy() {
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Detach the channel handler before the engine is torn down.
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        methodChannel = null;

        // Parking runs after the channel handler is cleared and before the lease is released. Its
        // outcome decides whether cleanup is queued below.
        final NativePlayerParkOutcome outcome =
                NativePlayerCoreHolder.INSTANCE.park("isolatedPlayerActivityDestroy", true, null, null);

        // Close this host's engine lease.
        Long leaseId = this.activityLeaseId;
        if (leaseId != null) EngineManager.releaseHost(leaseId, "activityDestroy:" + getClass().getSimpleName());
        // Cleared so this Activity never releases the same lease id twice.
        this.activityLeaseId = null;

        // Unless the player's release was deferred, queue the transient cleanup.
        if (!outcome.deferredRelease) EngineManager.runOnMain(new SequenceSeedAction(1, getApplicationContext()));
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Added again on resume and on focus gain, and cleared only in onDestroy.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override public final boolean isLifecycleChannelEnabled()          { return false; }

    @Override public final boolean shouldRestoreAndSaveState() { return false; }

    /** Theme mode reported when the engine is acquired. */
    public abstract String getThemeMode();
}
