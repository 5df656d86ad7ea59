package download;

import android.util.Log;

/** Debug lines of the download foreground service, logged only when the tag is enabled. */
public final class DownloadDiagnostics {
    public static final String TAG = "XhtDownloadFg";

    private DownloadDiagnostics() {
    }

    public static void log(String details) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, details);
        }
    }
}
