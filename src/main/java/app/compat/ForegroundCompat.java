package app.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Receiver registration for API 33 and above, where a dynamic receiver must say whether other apps
 * may send to it.
 */
public final class ForegroundCompat {
    private ForegroundCompat() {
    }

    /**
     * RECEIVER_NOT_EXPORTED: only this app (its own broadcasts and PendingIntents) reaches the
     * receiver. Callers use plain registerReceiver below API 33.
     */
    public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
