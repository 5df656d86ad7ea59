package app.foreground;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The "release" call of "x0.d1", run on the main thread: one task gives up its place. A start still
 * parked for the request token is answered ("released") and its timeout dropped, the task leaves
 * the registry if it still holds this token, the token leaves the gate, and the service is asked
 * to stop if nothing is left (DownloadForegroundHub.retryForegroundService).
 */
public final class CacheLease implements Function0 {
    public final long ownerToken;
    public final String requestToken;
    public final long generation;
    public final String taskId;
    public final Context context;

    public CacheLease(long ownerToken, String requestToken, long generation, String taskId, Context context) {
        this.ownerToken = ownerToken;
        this.requestToken = requestToken;
        this.generation = generation;
        this.taskId = taskId;
        this.context = context;
    }

    @Override
    public Object invoke() {
        if (DownloadForegroundHub.ownerMismatchReason(ownerToken) != null) {
            return Unit.INSTANCE;
        }
        PendingStart pending = DownloadForegroundHub.pendingStarts.remove(requestToken);
        if (pending != null) {
            DownloadForegroundHub.mainHandler.removeCallbacks(pending.timeoutRunnable);
            pending.callback.invoke(DownloadForegroundHub.buildAcceptedInfo(pending.task.generation, "released", false));
        }
        foreground.TaskRegistry registry = DownloadForegroundHub.taskRegistry;
        synchronized (registry) {
            DownloadForegroundTask task = registry.get(taskId);
            if (task != null && requestToken.equals(task.requestToken)) {
                registry.entries.remove(taskId);
            }
        }
        ForegroundTimeoutTracker.removePending(generation, requestToken);
        DownloadForegroundHub.retryForegroundService();
        return Unit.INSTANCE;
    }
}
