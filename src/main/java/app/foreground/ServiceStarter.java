/*
 * Callback invoked with a dispatched flag and a reason; it settles the download tasks waiting on a
 * foreground-service start. When not dispatched, each PendingStart in DownloadForegroundHub whose
 * task generation matches the acquire decision is failed with the given reason. When dispatched,
 * it starts XhtDownloadForegroundService only under three conditions: this start generation is
 * still the hub's current owner, the timeout gate is STARTING for the same generation with the
 * same start token, and the app is in the foreground. If any check fails, or starting throws, the
 * tasks drained from the tracker for that generation and token are failed with a reason string.
 * Returns Unit.
 */
package app.foreground;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.sytedor.tbg.wjapp.XhtDownloadForegroundService;
import compat.ForegroundCompat;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import kotlin.collections.CollectionsKt;

public final class ServiceStarter implements Function2 {
    public final Context context;
    public final ForegroundAcquireDecision state;
    public final long serviceToken;
    public final long startGeneration;

    public ServiceStarter(ForegroundAcquireDecision acquireResult, long startGeneration, long serviceToken, Context context) {
        this.state = acquireResult;
        this.startGeneration = startGeneration;
        this.serviceToken = serviceToken;
        this.context = context;
    }

    @Override
    public final Object invoke(Object dispatchedValue, Object reasonValue) {
        ForegroundAcquireDecision acquireResult = this.state;
        long startGeneration = this.startGeneration;
        long serviceToken = this.serviceToken;
        Context context = this.context;
        boolean dispatched = ((Boolean) dispatchedValue).booleanValue();
        String reason = (String) reasonValue;
        // A null reason throws here, before either branch runs.
        Intrinsics.checkNotNullParameter(reason, "reason");
        if (!dispatched) {
            Handler mainHandler = DownloadForegroundHub.mainHandler;
            long generation = acquireResult.generation;
            Iterable pending = DownloadForegroundHub.pendingStarts.values();
            // Collects the request tokens of the matching pending starts, then fails them all with
            // the caller's reason.
            ArrayList matching = new ArrayList();
            for (Object next : pending) {
                if (((PendingStart) next).task.generation == generation) {
                    matching.add(next);
                }
            }
            // collectionSizeOrDefault returns the list's size here, so it only sizes the new list.
            ArrayList taskIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(matching, 10));
            int size = matching.size();
            for (int i = 0; i < size; i++) {
                taskIds.add(((PendingStart) matching.get(i)).task.requestToken);
            }
            DownloadForegroundHub.failPendingStarts(reason, taskIds);
        } else {
            ByteRange monitor = DownloadForegroundHub.ownerState;
            boolean ownsGeneration;
            synchronized (monitor) {
                // A generation of 0 or less never owns. Otherwise it must equal the owner state's
                // end, read under its monitor; for example, 5 against end 5 owns, and 4 against
                // end 5 does not.
                ownsGeneration = startGeneration > 0 && startGeneration == monitor.end;
            }
            if (ownsGeneration) {
                ForegroundTimeoutTracker tracker = ForegroundTimeoutTracker.instance;
                long generation2 = acquireResult.generation;
                ForegroundSession gate = ForegroundTimeoutTracker.timeoutGate;
                // timeoutGate is a late-initialized property, and reading it before assignment
                // throws.
                if (gate == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("timeoutGate");
                    throw null;
                }
                // Only start the service if this start token is still the gate's pending one.
                boolean tokenMatches = false;
                synchronized (gate) {
                    if (gate.generation == generation2) {
                        Long startToken = gate.startToken;
                        // A null start token means no start is pending for this gate, so the token
                        // cannot match.
                        if (startToken != null && startToken.longValue() == serviceToken && gate.state == ForegroundState2.STARTING) {
                            tokenMatches = true;
                        }
                    }
                }
                // A matching token is not enough: the service is never started from here while the
                // app is in the background.
                if (tokenMatches && ForegroundTimeoutTracker.appForeground) {
                    try {
                        long generationExtra = acquireResult.generation;
                        Intent intent = new Intent(context, XhtDownloadForegroundService.class);
                        intent.putExtra("generation", generationExtra);
                        intent.putExtra("serviceStartToken", serviceToken);
                        // From API 26 the start goes through startForegroundService. Older
                        // versions use a plain startService.
                        if (Build.VERSION.SDK_INT >= 26) {
                            ForegroundCompat.startForegroundService(context, intent);
                        } else {
                            context.startService(intent);
                        }
                    } catch (RuntimeException runtimeException) {
                        ForegroundTimeoutTracker failedTracker = ForegroundTimeoutTracker.instance;
                        long generation3 = acquireResult.generation;
                        long readyAt = serviceToken;
                        DownloadForegroundHub.failPendingStarts("dispatch_failed", ForegroundTimeoutTracker.drainPending(generation3, readyAt));
                        runtimeException.getMessage();
                    }
                } else {
                    ForegroundTimeoutTracker staleTracker = ForegroundTimeoutTracker.instance;
                    long generation4 = acquireResult.generation;
                    long readyAt2 = serviceToken;
                    // The reason tells a stale token or gate apart from the app having left the
                    // foreground.
                    String staleReason = ForegroundTimeoutTracker.appForeground ? "stale_prepare" : "app_not_foreground";
                    DownloadForegroundHub.failPendingStarts(staleReason, ForegroundTimeoutTracker.drainPending(generation4, readyAt2));
                }
            } else {
                // Reached when a newer generation owns the hub. The same two reasons apply to the
                // drained tasks.
                ForegroundTimeoutTracker tracker = ForegroundTimeoutTracker.instance;
                long generation5 = acquireResult.generation;
                long readyAt3 = serviceToken;
                String reason2 = ForegroundTimeoutTracker.appForeground ? "stale_prepare" : "app_not_foreground";
                DownloadForegroundHub.failPendingStarts(reason2, ForegroundTimeoutTracker.drainPending(generation5, readyAt3));
            }
        }
        return Unit.INSTANCE;
    }
}
