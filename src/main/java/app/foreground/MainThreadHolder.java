/*
 * Holds a singleton, a main-looper Handler and a shared pending list, all static and process-wide.
 */
package app.foreground;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public final class MainThreadHolder {
    public static final MainThreadHolder instance = new MainThreadHolder();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ArrayList pending = new ArrayList<>();
}
