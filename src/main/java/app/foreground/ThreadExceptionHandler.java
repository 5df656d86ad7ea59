/*
 * Handles uncaught exceptions and decides whether a dead supervisor thread is replaced or the stop
 * fallback runs. Under ForegroundStopCoordinator.lock it checks that the crashing thread is the
 * registered supervisor. It then closes any in-flight stop attempt in the ledger and uses a 1000
 * ms window in restartBackoff to pick the action. Every thread's failure class name is recorded.
 * After the lock is released it starts a replacement supervisor or triggers the fallback, and
 * calls superviseThread if the replacement is not ready and always after the fallback.
 */
package app.foreground;

import android.os.SystemClock;

import java.util.Locale;
import kotlin.NoWhenBranchMatchedException;
import kotlin.ResultKt;

public final class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public final void uncaughtException(Thread thread, Throwable th) {
        boolean z;
        StopFallbackMode action;
        DriverRegistration driver;
        ForegroundStopCoordinator foregroundStopCoordinator = ForegroundStopCoordinator.INSTANCE;
        Object obj = ForegroundStopCoordinator.lock;
        synchronized (obj) {
            z = false;
            // Only a crash of the registered supervisor leads to an action. Crashes of other
            // threads only update lastFailureName.
            if (ForegroundStopCoordinator.supervisorThread == thread) {
                z = true;
            }
            if (z) {
                // The field is cleared at once, so later checks under the lock no longer see the
                // dead thread as the supervisor.
                ForegroundStopCoordinator.supervisorThread = null;
                PhysicalStopAttempt physicalStopAttempt = ForegroundStopCoordinator.inFlightAttempt;
                if (physicalStopAttempt != null) {
                    // The dead supervisor's in-flight attempt is closed in the ledger at the
                    // current time and then dropped.
                    ForegroundStopCoordinator.ledger.onAttemptFinished(physicalStopAttempt, SystemClock.uptimeMillis());
                    ForegroundStopCoordinator.inFlightAttempt = null;
                }
                TickCounter tickCounter = ForegroundStopCoordinator.restartBackoff;
                long uptimeMillis = SystemClock.uptimeMillis();
                if (uptimeMillis < 0L) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // A second crash within the backoff window falls back to stopping instead of restarting.
                if (uptimeMillis < tickCounter.lastTick) {
                    action = StopFallbackMode.RUN_STOP_FALLBACK;
                } else {
                    // The window ends 1000 ms after now, capped at Long.MAX_VALUE. A crash at
                    // uptime 5000 sets the window end to 6000. A second crash at 5500 then runs
                    // the fallback, and that branch does not move the window, while a crash at
                    // 6000 starts a replacement.
                    tickCounter.lastTick = (Long.MAX_VALUE - uptimeMillis >= 1000 ? uptimeMillis + 1000 : Long.MAX_VALUE);
                    action = StopFallbackMode.START_REPLACEMENT;
                }
                // The driver is read under the lock so the fallback can use it after the lock is
                // released.
                driver = ForegroundStopCoordinator.currentLiveDriver();
            } else {
                action = null;
                driver = null;
            }
            ForegroundStopCoordinator.lastFailureName = th.getClass().getSimpleName();
            obj.notifyAll();
        }
        try {
            String simpleName = th.getClass().getSimpleName();
            String str = "ignored";
            if (action != null) {
                String name = action.name();
                if (name != null) {
                    String lowerCase = name.toLowerCase(Locale.ROOT);
                    str = lowerCase;
                }
            }
            String details = "type=" + simpleName + " owned=" + z + " action=" + str;
        } catch (Throwable th2) {
            ResultKt.createFailure(th2);
        }
        // The action runs only for the supervisor's own crash and outside the lock.
        if (z && action != null) {
            switch (action) {
                case START_REPLACEMENT:
                    // When a replacement supervisor cannot be made READY, superviseThread is
                    // called with the dead thread.
                    if (ForegroundStopCoordinator.ensureSupervisor(true, true, true, null) != DriverAvailability.READY) {
                        ForegroundStopCoordinator.superviseThread(thread);
                    }
                    return;
                case RUN_STOP_FALLBACK:
                    // The fallback is triggered only if a live driver was found, but
                    // superviseThread is called in either case.
                    if (driver != null) {
                        ForegroundStopCoordinator foregroundStopCoordinator2 = ForegroundStopCoordinator.INSTANCE;
                        ForegroundStopCoordinator.triggerFallback(driver, th.getClass().getSimpleName());
                    }
                    ForegroundStopCoordinator.superviseThread(thread);
                    return;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
    }
}
