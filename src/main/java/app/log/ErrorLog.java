package app.log;

import android.util.Log;

/**
 * The app's error and trace log hooks. The release build stripped their bodies and kept the
 * calls; here they log through {@link Log} what their arguments give. A hook without arguments
 * has nothing to say and logs nothing.
 */
public final class ErrorLog {

    private static final String TAG = "ErrorLog";

    private ErrorLog() {
    }

    /** Whether debug logging is on; gates work done only for the log. */
    public static boolean check() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void trace() {
    }

    public static void refresh() {
    }

    public static void log() {
    }

    public static void log(Throwable error) {
        Log.e(TAG, String.valueOf(error), error);
    }

    /** Logs the request (a DataSpec) about to be opened. */
    public static void mark(Object request) {
        if (check()) {
            Log.d(TAG, "open " + request);
        }
    }

    /** Logs the request (a DataSpec) about to be raced. */
    public static void logRequest(Object request) {
        if (check()) {
            Log.d(TAG, "request " + request);
        }
    }

    /** A short description of an error for a log line: its class and message. */
    public static String describe(Throwable error) {
        if (error == null) {
            return "null";
        }
        return error.getClass().getSimpleName() + ": " + error.getMessage();
    }
}
