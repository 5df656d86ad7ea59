/*
 * Routes a launcher start either back to a live player task or into a fresh MainActivity. Under
 * the tracker's lock it snapshots the host task id, the weakly referenced player host and the
 * enter-in-flight flag. Outside the lock it tries to move that task forward and to ask the player
 * to resume. If either succeeds it finishes, otherwise it starts MainActivity and finishes.
 */
package com.sytedor.tbg.wjapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sytedor.tbg.wjapp.player.FlutterHostTracker;
import com.sytedor.tbg.wjapp.player.PipPlayerActivity;
import com.sytedor.tbg.wjapp.player.PlayerBackendMarker;

import java.lang.ref.Reference;

/**
 * Routing-only launcher Activity.
 * <p>
 * <ul>
 *   <li><b>warm resume</b> — {@link PipStateRegistry#moveTaskToFront} brings the live task
 *       forward and this finishes without an animation.</li>
 *   <li><b>cold entry</b> — start {@link MainActivity}, then finish without an animation.</li>
 * </ul>
 */
public final class LauncherActivity extends Activity {

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        routeLaunch("onCreate");
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this launch rather than the one
        // that created the activity.
        setIntent(intent);
        routeLaunch("onNewIntent");
    }

    public final void routeLaunch(String reason) {
        FlutterHostTracker registry = FlutterHostTracker.INSTANCE;
        // Tags the resume request with its entry point, for example
        // "LauncherActivity.onNewIntent".
        String source = "LauncherActivity." + reason;
        warmRoute:
        {
            Integer targetTaskId;
            PlayerBackendMarker liveHost;
            boolean hostDetached;
            // Snapshot the registry state under its lock; the task moves happen outside it.
            synchronized (registry) {
                if (!registry.isActive()) {
                    break warmRoute;
                }
                targetTaskId = FlutterHostTracker.hostTaskId;
                liveHost = null;
                // With no recorded host task, the tracker's current activity supplies the task id,
                // and if there is none both warm steps are skipped.
                if (targetTaskId == null) {
                    Activity current = FlutterHostTracker.currentActivity();
                    if (current != null) {
                        targetTaskId = current.getTaskId();
                    } else {
                        targetTaskId = null;
                    }
                }
                Reference hostRef = FlutterHostTracker.pipFlutterHost;
                if (hostRef != null) {
                    liveHost = (PlayerBackendMarker) hostRef.get();
                }
                // An enter still in flight blocks the resume request below but not the task move.
                hostDetached = FlutterHostTracker.enterInFlight;
            }
            final boolean moved = targetTaskId != null
                    && FlutterHostTracker.moveTaskToFront(this, targetTaskId.intValue());
            // Computed separately, so the resume request is attempted even when the task move
            // already succeeded.
            final boolean resumed = !hostDetached
                    && targetTaskId != null
                    && liveHost != null
                    && ((PipPlayerActivity) liveHost).requestResume(targetTaskId, source);
            if (moved || resumed) {
                finish();
                overridePendingTransition(0, 0);
                return;
            }
        }

        // Reached when the tracker is inactive or neither warm step succeeded.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }
}
