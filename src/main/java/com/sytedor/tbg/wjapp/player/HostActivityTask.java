package com.sytedor.tbg.wjapp.player;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Run on the Flutter host activity once the player window is in picture-in-picture
 * (FlutterHostTracker.runOnMainThread): the host's task goes to the back, so the home screen shows
 * behind the floating window and the host does not resume (a resumed host asks the window to hand
 * playback back). The launcher's warm route or the restore trampoline brings the task forward
 * again. The reason is only a trace label.
 */
public final class HostActivityTask implements Function0<Unit> {
    public final Activity activity;
    public final String reason;

    public HostActivityTask(Activity activity, String reason) {
        this.activity = activity;
        this.reason = reason;
    }

    @Override
    public Unit invoke() {
        activity.moveTaskToBack(true);
        return Unit.INSTANCE;
    }
}
