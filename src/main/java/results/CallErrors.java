package results;

import app.foreground.CallResult;
import app.foreground.ThrownResult;

/** The throwable of a call that threw, or null when it returned. */
public final class CallErrors {
    private CallErrors() {
    }

    public static Throwable errorOf(CallResult result) {
        return result instanceof ThrownResult ? ((ThrownResult) result).throwable : null;
    }
}
