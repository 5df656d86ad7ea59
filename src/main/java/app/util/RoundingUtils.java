package app.util;

import app.foreground.CallOutcome;
import app.foreground.CallResult;
import app.foreground.ThrownResult;

/** Maps how a guarded call ended onto the ledger's CallOutcome. */
public final class RoundingUtils {
    private RoundingUtils() {
    }

    public static CallOutcome outcome(CallResult result) {
        return result instanceof ThrownResult ? CallOutcome.CALL_THREW : CallOutcome.CALL_RETURNED;
    }
}
