package app.foreground;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/**
 * The "acquire" call of "x0.d1", run on the main thread: asks the gate to admit one download task
 * (ServiceStartGate, under the owner lock and the ledger) and answers through callback, now or
 * once the foreground service has started.
 *
 * PREPARE_SERVICE parks the task as a pending start, journals the start (StartJournalTask on the
 * tracker executor) and lets ServiceStarter start XhtDownloadForegroundService; WAIT_FOR_SERVICE
 * parks it behind the start already under way; ACCEPT_NOW registers it with the running service;
 * REJECT answers at once with the gate's reason. Pending starts are keyed by request token, the
 * same token the gate holds, and time out with "start_ack_timeout".
 */
public final class PlaybackState2 implements Function0 {
    /** How long a parked start waits for the service to take it over. */
    public static final long START_ACK_TIMEOUT_MS = 10000L;

    public final long ownerToken;
    public final String taskId;
    public final String requestToken;
    public final ResultCallback callback;
    public final long generation;
    public final String kind;
    public final String title;
    public final Context context;

    public PlaybackState2(long ownerToken, String taskId, String requestToken, ResultCallback callback,
            long generation, String kind, String title, Context context) {
        this.ownerToken = ownerToken;
        this.taskId = taskId;
        this.requestToken = requestToken;
        this.callback = callback;
        this.generation = generation;
        this.kind = kind;
        this.title = title;
        this.context = context;
    }

    @Override
    public Object invoke() {
        String mismatch = DownloadForegroundHub.ownerMismatchReason(ownerToken);
        if (mismatch != null) {
            callback.invoke(DownloadForegroundHub.buildAcceptedInfo(
                    ForegroundTimeoutTracker.currentState().generation, mismatch, false));
            return Unit.INSTANCE;
        }
        if (StringsKt.isBlank(taskId)) {
            callback.invoke(DownloadForegroundHub.buildAcceptedInfo(generation, "bad_args", false));
            return Unit.INSTANCE;
        }
        ForegroundAcquireDecision decision = (ForegroundAcquireDecision)
                DownloadForegroundHub.ownerState.runIfCurrent(ownerToken, new LazyValue(generation, requestToken));
        if (decision == null) {
            callback.invoke(DownloadForegroundHub.buildAcceptedInfo(
                    ForegroundTimeoutTracker.currentState().generation, "stale_owner", false));
            return Unit.INSTANCE;
        }
        DownloadForegroundTask task = new DownloadForegroundTask(taskId, requestToken, kind, title, "", 0.0, 0L,
                decision.generation);
        switch (decision.action) {
            case PREPARE_SERVICE: {
                park(task);
                Long startToken = decision.serviceStartToken;
                long token = startToken == null ? 0L : startToken;
                ForegroundTimeoutTracker.executor.execute(new StartJournalTask(decision.generation, token,
                        new ServiceStarter(decision, ownerToken, token, context)));
                break;
            }
            case WAIT_FOR_SERVICE:
                park(task);
                break;
            case ACCEPT_NOW: {
                foreground.TaskRegistry registry = DownloadForegroundHub.taskRegistry;
                DownloadForegroundTask previous = registry.get(taskId);
                // A task re-acquired under a new token gives up the old token's place in the gate.
                if (previous != null && !requestToken.equals(previous.requestToken)) {
                    ForegroundTimeoutTracker.removePending(previous.generation, previous.requestToken);
                }
                registry.put(task);
                callback.invoke(DownloadForegroundHub.buildAcceptedInfo(decision.generation, "accepted", true));
                // The running service refreshes its notification for the new task.
                DownloadForegroundHub.retryForegroundService();
                break;
            }
            default:
                callback.invoke(DownloadForegroundHub.buildAcceptedInfo(decision.generation, decision.reason, false));
                break;
        }
        return Unit.INSTANCE;
    }

    private void park(DownloadForegroundTask task) {
        AckTimeoutTask timeout = new AckTimeoutTask(requestToken, 1);
        PendingStart replaced = DownloadForegroundHub.pendingStarts.put(requestToken,
                new PendingStart(task, callback, timeout));
        if (replaced != null) {
            DownloadForegroundHub.mainHandler.removeCallbacks(replaced.timeoutRunnable);
        }
        DownloadForegroundHub.mainHandler.postDelayed(timeout, START_ACK_TIMEOUT_MS);
    }
}
