package app.diagnostics;

import android.content.Context;

/**
 * Process-wide diagnostics state: the application context, set by XhtApplication.onCreate and
 * again by MainActivity.setupChannels.
 */
public final class ThrowableUtils {
    public static volatile Context appContext;

    private ThrowableUtils() {
    }
}
