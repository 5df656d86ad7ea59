package app.log;

import android.util.Log;

/**
 * The app's event log hooks. The release build stripped their bodies and kept the calls; here
 * they log through {@link Log} what their arguments give. A hook without arguments has nothing
 * to say and logs nothing.
 */
public final class EventLog {

    private static final String TAG = "EventLog";

    private EventLog() {
    }

    public static void trace() {
    }

    /** Logs the request (a DataSpec) about to be opened. */
    public static void logRequest(Object request) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "request " + request);
        }
    }

    /** A short description of an error for a log line: its class and message. */
    public static String describe(Throwable error) {
        return ErrorLog.describe(error);
    }
}
