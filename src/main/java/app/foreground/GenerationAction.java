package app.foreground;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Runs a block only while ownerToken is still the current owner token of the "x0.d1" channel
 * (DownloadForegroundHub.ownerState), under the owner lock. Returns the block's result, or null
 * when the owner has changed. Kind 0 serves ackTimeout, kind 1 openNextGeneration; both check the
 * same way.
 */
public final class GenerationAction implements Function1 {
    public final long ownerToken;
    public final int kind;

    public GenerationAction(long ownerToken, int kind) {
        this.ownerToken = ownerToken;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object block) {
        return DownloadForegroundHub.ownerState.runIfCurrent(ownerToken, (Function0) block);
    }
}
