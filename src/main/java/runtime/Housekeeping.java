package runtime;

import android.content.Context;

import app.fetch.HttpRequestHelper;

/**
 * Process-wide state of the media layer: the application context, taken once before the first
 * source is built, and the clean-up after a memory trim (idle pooled HTTP connections are closed).
 */
public final class Housekeeping {
    public static volatile Context appContext;

    private Housekeeping() {
    }

    public static void ensureInitialized(Context context) {
        if (appContext == null) {
            synchronized (Housekeeping.class) {
                if (appContext == null) {
                    appContext = context.getApplicationContext();
                }
            }
        }
    }

    public static void afterTrim() {
        HttpRequestHelper.DEFAULT_CLIENT.connectionPool().evictAll();
    }
}
