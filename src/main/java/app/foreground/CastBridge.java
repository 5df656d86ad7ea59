/*
 * Shared static state for the cast proxy start flow: one pending callback and its token, sets of
 * active and finished tokens, and a main-looper Handler used to reach the main thread.
 */
package app.foreground;

import android.os.Handler;
import android.os.Looper;

import app.sequence.SequenceSeedAction;
import kotlin.jvm.functions.Function0;

import java.util.LinkedHashSet;
import java.util.Objects;

public abstract class CastBridge {
    public static volatile SequenceSeedAction channel;
    public static String activeDeviceName;
    public static String activeRequestToken;
    public static ResultCallback pendingCallback;
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final LinkedHashSet activeRequests = new LinkedHashSet<>();
    public static final LinkedHashSet finishedRequests = new LinkedHashSet<>();

    /**
     * Clears token and callback before invoking, so a second call is a no-op and a callback that
     * installs a new request is not overwritten afterwards.
     */
    public static void deliverResult(boolean success) {
        ResultCallback resultCallback = pendingCallback;
        if (resultCallback == null) {
            return;
        }
        activeRequestToken = null;
        pendingCallback = null;
        resultCallback.invoke(Boolean.valueOf(success));
    }

    /**
     * Inline when already on the main looper, otherwise posted, so inline actions finish before
     * this returns.
     */
    public static void runOnMain(Function0 action) {
        if (Objects.equals(Looper.myLooper(), Looper.getMainLooper())) {
            action.invoke();
            return;
        }
        handler.post(new InvokeRunnable(action, 0));
    }
}
