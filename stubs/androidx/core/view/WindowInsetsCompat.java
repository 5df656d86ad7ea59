/*
 * Stand-in for androidx.core's androidx.core.view.WindowInsetsCompat (an AAR-only AndroidX
 * library), written for this project with only the members the app's code uses: the insets value
 * and the per-SDK builders whose build() the app calls. Each builder gives empty insets, as the
 * library's do when nothing is set on them.
 */
package androidx.core.view;

import android.view.WindowInsets;

public class WindowInsetsCompat {
    private final WindowInsets insets;

    WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets) {
        return new WindowInsetsCompat(insets);
    }

    public static class BuilderImpl20 {
        public BuilderImpl20() {}

        public WindowInsetsCompat build() {
            return new WindowInsetsCompat(null);
        }
    }

    public static class BuilderImpl29 extends BuilderImpl20 {
        public BuilderImpl29() {}
    }

    public static class BuilderImpl30 extends BuilderImpl29 {
        public BuilderImpl30() {}
    }

    public static class BuilderImpl31 extends BuilderImpl30 {
        public BuilderImpl31() {}
    }

    public static class BuilderImpl34 extends BuilderImpl31 {
        public BuilderImpl34() {}
    }
}
