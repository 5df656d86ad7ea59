/*
 * Callback bound to one request key that updates CastBridge's active and finished request sets for
 * that key and then posts a StateAction for it to the main thread; kind selects which update runs.
 */
package app.foreground;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class KeyedTask implements Function0 {
    public final int kind;
    public final String key;

    public KeyedTask(String key, int kind) {
        this.kind = kind;
        this.key = key;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Kind 0 forgets the key entirely, removing it from both sets before posting.
                CastBridge.activeRequests.remove(this.key);
                CastBridge.finishedRequests.remove(this.key);
                CastBridge.runOnMain(new StateAction(this.key, false));
                return Unit.INSTANCE;
            default:
                // Other kinds act only when key is the current active token: the key is marked
                // finished if still active, then posted; otherwise nothing happens.
                if (Intrinsics.areEqual(CastBridge.activeRequestToken, this.key)) {
                    if (CastBridge.activeRequests.contains(this.key)) {
                        CastBridge.finishedRequests.add(this.key);
                    }
                    CastBridge.runOnMain(new StateAction(this.key, false));
                }
                return Unit.INSTANCE;
        }
    }
}
