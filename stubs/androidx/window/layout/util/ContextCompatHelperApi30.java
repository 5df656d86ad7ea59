/*
 * Stand-in for androidx.window's androidx.window.layout.util.ContextCompatHelperApi30 (an AAR-only
 * AndroidX library), written for this project with only the member the app's code calls: the
 * insets of the context's current window metrics (API 30 and up).
 */
package androidx.window.layout.util;

import android.content.Context;
import android.view.WindowManager;

import androidx.core.view.WindowInsetsCompat;

public final class ContextCompatHelperApi30 {
    public static final ContextCompatHelperApi30 INSTANCE = new ContextCompatHelperApi30();

    private ContextCompatHelperApi30() {}

    public WindowInsetsCompat currentWindowInsets(Context context) {
        WindowManager windowManager = context.getSystemService(WindowManager.class);
        return WindowInsetsCompat.toWindowInsetsCompat(windowManager.getCurrentWindowMetrics().getWindowInsets());
    }
}
