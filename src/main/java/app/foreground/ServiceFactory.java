/*
 * Runs one action or builds one object chosen by classId, across unrelated parts of the app. Some
 * cases clear cast state or retry the foreground service, and others read a clock or build
 * handlers, schedulers and helper instances. Unknown ids fall through to a ModeInstance with mode
 * 2.
 */
package app.foreground;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.sytedor.tbg.wjapp.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ServiceFactory implements Function0 {
	public final int classId;

	public ServiceFactory(int classId) {
		this.classId = classId;
	}

	/**
	 * The activity is not kept; this constructor only selects case 2.
	 */
	public ServiceFactory(MainActivity mainActivity) {
		this.classId = 2;
	}

	@Override
	public final Object invoke() {
		int i = classId;
		Unit unit = Unit.INSTANCE;
		switch (i) {
			case 0:
				// The device name is cleared and each active request moved to finishedRequests
				// only while a request is in flight; deliverResult(false) runs either way.
				if (CastBridge.activeRequestToken != null) {
					CastBridge.activeDeviceName = null;
					CastBridge.finishedRequests.addAll(CastBridge.activeRequests);
				}
				CastBridge.deliverResult(false);
				return unit;
			case 1:
				// Case 1 reads wall-clock time, which can jump, while case 9 reads
				// elapsedRealtime, which never decreases after boot.
				return Long.valueOf(System.currentTimeMillis());
			case 2: {
				int companion = MainActivity.INITIAL_FLAG;
				LabelRenderer labelRenderer = new LabelRenderer();
				return labelRenderer;
			}
			case 3:
				DownloadForegroundHub.retryForegroundService();
				return unit;
			case 4: {
				ForegroundBridge foregroundBridge = ForegroundBridge.INSTANCE;
				return Boolean.TRUE;
			}
			case 5: {
				ForegroundStopCoordinator foregroundStopCoordinator = ForegroundStopCoordinator.INSTANCE;
				// The ledger's result is cast, so withLedger must yield a ForegroundOpenResult
				// here or the call throws ClassCastException.
				return (ForegroundOpenResult) ForegroundStopCoordinator.withLedger(new app.sequence.MappingLambda(9));
			}
			case 6: {
				Handler mainLooper = new Handler(Looper.getMainLooper());
				return mainLooper;
			}
			case 7: {
				ForegroundStopCoordinator foregroundStopCoordinator = ForegroundStopCoordinator.INSTANCE;
				SharedLock sharedLock = new SharedLock(0);
				MethodReference methodReference = new MethodReference(0, foregroundStopCoordinator, ForegroundStopCoordinator.class, "now", "now()J", 0, 0, 4);
				F2.Z_2 z_2 = new F2.Z_2(1, foregroundStopCoordinator, ForegroundStopCoordinator.class, "runScheduledSupervisorRecovery", "runScheduledSupervisorRecovery(J)Z", 0, 0, 1);
				F2.Z_2 z_22 = new F2.Z_2(1, foregroundStopCoordinator, ForegroundStopCoordinator.class, "onRecoveryScheduleRejected", "onRecoveryScheduleRejected(J)V", 0, 0, 2);
				// Each call builds an independent scheduler with a fresh lock, wired to the
				// coordinator's now, runScheduledSupervisorRecovery and onRecoveryScheduleRejected
				// as its callbacks.
				TickScheduler tickScheduler = new TickScheduler(sharedLock, methodReference, z_2, z_22);
				return tickScheduler;
			}
			case 8:
				return new unnamed.ModeInstance(0);
			case 9:
				return Long.valueOf(SystemClock.elapsedRealtime());
			case 10: {
				Object value;
				// A construction failure is caught and wrapped rather than thrown, so callers
				// always get a Result value: the reflector or a Result.Failure.
				try {
					value = new com.sytedor.tbg.wjapp.player.AudioTrackClockReflector();
				} catch (Throwable throwable) {
					value = ResultKt.createFailure(throwable);
				}
				return value;
			}
			case 11:
				return new app.support.DefaultInstance(1);
			case 12:
				return new unnamed.ModeInstance(1);
			case 13:
				return new unnamed.ModeInstance(1);
			default:
				return new unnamed.ModeInstance(2);
		}
	}
}
