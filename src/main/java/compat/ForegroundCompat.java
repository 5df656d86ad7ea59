package compat;

import android.content.Context;
import android.content.Intent;

/**
 * Starts a service that must call startForeground within the system's window (API 26 and later;
 * callers use startService below that).
 */
public final class ForegroundCompat {
    private ForegroundCompat() {
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
