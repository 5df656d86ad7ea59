package app.common;

import android.view.WindowManager;

/**
 * Display-cutout helper for window attributes. layoutInDisplayCutoutMode exists from API 28, so
 * callers check the level before calling.
 */
public final class WindowCutouts {
    private WindowCutouts() {
    }

    /**
     * Writes the mode into the given attributes only; the caller applies them to the window.
     */
    public static void setCutoutMode(WindowManager.LayoutParams attributes, int mode) {
        attributes.layoutInDisplayCutoutMode = mode;
    }
}
