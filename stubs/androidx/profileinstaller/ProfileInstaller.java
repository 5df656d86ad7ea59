/*
 * Stand-in for androidx.profileinstaller.ProfileInstaller (an AAR-only AndroidX library), written
 * for this project with only the members the app's code uses: the diagnostics callback and the
 * empty callback that the library's own install passes.
 */
package androidx.profileinstaller;

public class ProfileInstaller {
    public interface DiagnosticsCallback {
        void onDiagnosticReceived(int code, Object data);

        void onResultReceived(int code, Object data);
    }

    public static final DiagnosticsCallback EMPTY_DIAGNOSTICS = new DiagnosticsCallback() {
        @Override
        public void onDiagnosticReceived(int code, Object data) {}

        @Override
        public void onResultReceived(int code, Object data) {}
    };

    private ProfileInstaller() {}
}
