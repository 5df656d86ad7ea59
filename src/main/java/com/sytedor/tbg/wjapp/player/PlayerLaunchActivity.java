/*
 * Handles each launch intent at most once across onCreate, onNewIntent and onResume, using
 * launchHandled as the per-intent guard and launchPosted as a per-instance guard for the posted
 * follow-up task.
 */
package com.sytedor.tbg.wjapp.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Activity that forwards each launch intent to {@link FlutterHostTracker} and posts a follow-up once.
 */
public final class PlayerLaunchActivity extends Activity {
    public static final int NO_FLAGS = 0;
    public boolean launchHandled;
    public boolean launchPosted;
    public boolean suppressed;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        logLaunchEvent("onCreate");
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before the reset so logLaunchEvent reads the new intent's route
        // rather than the old one.
        setIntent(intent);
        this.launchHandled = false;
        logLaunchEvent("onNewIntent");
    }

    @Override
    public final void onResume() {
        super.onResume();
        logLaunchEvent("onResume");
    }

    // Handles the current intent once; a new intent resets the guard.
    public final void logLaunchEvent(String str) {
        if (this.launchHandled) {
            return;
        }
        this.launchHandled = true;
        Intent intent = getIntent();
        // The route id comes from extra x0, or unknown when the intent or extra is missing.
        // Example: onCreate with x0 set to r5 sends X1.onCreate:r5, and the following onResume is
        // skipped.
        String routeId = intent != null ? intent.getStringExtra("x0") : null;
        if (routeId == null) {
            routeId = "unknown";
        }
        FlutterHostTracker.INSTANCE.bringHostToFront(this, "X1." + str + ":" + routeId);
        getTaskId();
        // suppressed blocks the post without setting launchPosted.
        if (!this.launchPosted && !this.suppressed) {
            this.launchPosted = true;
            getWindow().getDecorView().post(new TaskRunnable(7, this));
        }
    }
}
