/*
 * Handles one foreground acquire request when invoked. It checks the generation, key and category,
 * then either answers the callback at once or queues it under a generation:key entry and starts
 * one open attempt. Results already in DownloadForegroundHub.startCallbacks are replayed directly.
 * Callbacks waiting in DownloadForegroundHub.taskStopTimes share a single attempt, dispatched as
 * DispatchRunnable kind 4 on ForegroundTimeoutTracker.executor. Rejected requests get a failure
 * map built from the tracker's current generation.
 */
package app.foreground;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import app.sequence.ActionLambda;
import kotlin.text.StringsKt;
import kotlin.Unit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AcquireRequest implements Function0 {
    public final String key;
    public final ResultCallback callback;
    public final String category;
    public final long generation;

    public AcquireRequest(
            long generation,
            String key,
            String category,
            ResultCallback callback
    ) {
        this.generation = generation;
        this.key = key;
        this.category = category;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        final long generation = this.generation;

        String ownerMismatchReason = DownloadForegroundHub.ownerMismatchReason(generation);
        final ResultCallback callback = this.callback;
        // All three checks must pass. A blank key or a category outside validCallNames is reported
        // as bad_args, unless an owner mismatch reason exists; that reason then wins.
        if (ownerMismatchReason == null && !StringsKt.isBlank(this.key)
                && DownloadForegroundHub.validCallNames.contains(this.category)) {
            // Entries are scoped by generation, so the same key under a new generation starts
            // fresh. For example, generation 3 and key abc give 3:abc.
            String pendingAcquireKey = generation + ":" + this.key;

            Map result = (Map) DownloadForegroundHub.startCallbacks.get(pendingAcquireKey);
            if (result != null) {
                callback.invoke(result);
            } else {
                LinkedHashMap waiting = DownloadForegroundHub.taskStopTimes;
                List list = (List) waiting.get(pendingAcquireKey);
                // A list already here means an attempt is in flight, so the callback only joins it
                // and no second dispatch is made.
                if (list != null) {
                    list.add(callback);
                } else {
                    waiting.put(
                            pendingAcquireKey,
                            CollectionsKt.mutableListOf(new Function1[] {callback})
                    );

                    // Only the first waiter for a key reaches this point, so only it triggers the
                    // kind-4 dispatch for that key.
                    GenerationAction registrationAction = new GenerationAction(generation, 1);
                    ActionLambda lambda = new ActionLambda(5, pendingAcquireKey);
                    ForegroundTimeoutTracker.executor.execute(
                            new DispatchRunnable(4, registrationAction, lambda)
                    );
                }
            }

            return Unit.INSTANCE;
        }

        ForegroundTimeoutTracker tracker = ForegroundTimeoutTracker.instance;

        String reason = ownerMismatchReason;
        if (ownerMismatchReason == null) {
            reason = "bad_args";
        }

        callback.invoke(
                DownloadForegroundHub.buildOpenedInfo(
                        ForegroundTimeoutTracker.currentState().generation,
                        reason,
                        false
                )
        );
        return Unit.INSTANCE;
    }
}
