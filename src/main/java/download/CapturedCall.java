package download;

import app.foreground.CallResult;

/** One step of onTimeout: its value (null when it threw) and how it ended. */
public final class CapturedCall<T> {
    public final T value;
    public final CallResult result;

    public CapturedCall(T value, CallResult result) {
        this.value = value;
        this.result = result;
    }
}
