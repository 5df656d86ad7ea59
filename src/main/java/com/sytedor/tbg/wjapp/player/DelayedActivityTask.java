/*
 * Runs one of three follow-up steps on a PipPlayerActivity, chosen by phase. Phase 0 restores
 * playback and finishes the activity if the Flutter host is resumed. Phase 1 retries launching the
 * restore activity and then reschedules the finish. Any other value reattaches the current
 * surface. Each step first clears the activity flag that marks it as posted. FlutterHostTracker's
 * static fields are read while holding the lock on its INSTANCE.
 */
package com.sytedor.tbg.wjapp.player;

/**
 * Delayed tasks posted by PipPlayerActivity; the phase selects which one runs.
 */
public final class DelayedActivityTask implements Runnable {
  public final PipPlayerActivity activity;
  public final String reason;

  public final int phase;

  public DelayedActivityTask(PipPlayerActivity activity, String reason, int phase) {
    this.phase = phase;
    this.activity = activity;
    this.reason = reason;
  }

  @Override
  public void run() {
    boolean hostResumed;

    switch (phase) {
      case 0:
        PipPlayerActivity pipPlayerActivity = this.activity;
        String scheduleFinish = this.reason;
        pipPlayerActivity.finishPosted = false;
        if (!pipPlayerActivity.isFinishing()) {
          FlutterHostTracker flutterHostTracker = FlutterHostTracker.INSTANCE;
          synchronized (flutterHostTracker) {
            hostResumed = FlutterHostTracker.hostResumed;
          }
          if (!hostResumed) {
            // The host is not resumed, so playback is not restored here and the finish goes back
            // through scheduleFinish.
            pipPlayerActivity.scheduleFinish(scheduleFinish + ":hostLost");
          } else {
            pipPlayerActivity.restorePlayback(scheduleFinish + ":finishDelayed");
            pipPlayerActivity.finish();
          }
        }
        break;

      case 1:
        PipPlayerActivity pipPlayerActivity2 = this.activity;
        String scheduleFinish2 = this.reason;
        pipPlayerActivity2.finishScheduled = false;

        pipPlayerActivity2.finishAttempts++;
        FlutterHostTracker flutterHostTracker2 = FlutterHostTracker.INSTANCE;
        boolean hostPending;
        synchronized (flutterHostTracker2) {
          hostPending = FlutterHostTracker.restoring && !FlutterHostTracker.hostResumed;
        }
        if (hostPending) {
          int attempt = pipPlayerActivity2.finishAttempts;
          // Allows up to 8 relaunches, each tagged with ":retry:" and the attempt number;
          // resumeCompleted stays true once any launch returns true. After the eighth attempt,
          // isStarted is set once instead.
          if (attempt <= 8) {
            boolean launched = flutterHostTracker2.launchRestoreActivity(pipPlayerActivity2,
                scheduleFinish2 + ":retry:" + attempt);
            pipPlayerActivity2.resumeCompleted = pipPlayerActivity2.resumeCompleted || launched;
          } else if (!pipPlayerActivity2.isStarted) {
            pipPlayerActivity2.isStarted = true;
          }
        }
        // Runs on every phase-1 call, whatever the host state, and keeps the original reason.
        pipPlayerActivity2.scheduleFinish(scheduleFinish2);
        break;

      default:
        PipPlayerActivity pipPlayerActivity3 = this.activity;
        String scheduleRetry = this.reason;
        pipPlayerActivity3.retryScheduled = false;

        pipPlayerActivity3.retryCount++;
        // Reattach only while in PiP mode, with a surface, and not finishing. retryCount has
        // already grown either way.
        if (pipPlayerActivity3.inPipMode && pipPlayerActivity3.surface != null && !pipPlayerActivity3.isFinishing()) {
          pipPlayerActivity3.attachCurrentSurface("retry:" + scheduleRetry);
        }
        break;
    }
  }
}
