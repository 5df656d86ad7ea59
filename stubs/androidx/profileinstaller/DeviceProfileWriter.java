/*
 * Stand-in for androidx.profileinstaller.DeviceProfileWriter (an AAR-only AndroidX library),
 * written for this project with only the members the app's code uses. The app carries the
 * library's install steps inlined and reaches the writer's state directly, under the shrunk
 * member names it was built with; the library's own names are given beside each member.
 */
package androidx.profileinstaller;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DeviceProfileWriter {
    private final ProfileInstaller.DiagnosticsCallback diagnostics;

    /** mDeviceSupportsAotProfile: set once the target profile file is known to be writable. */
    public boolean a;
    /** mDesiredVersion: the profile version this platform reads, or null when unsupported. */
    public Object b;
    /** mCurProfile: the current-profile file to write. */
    public Object c;
    /** mApkName: the file name of the installed APK. */
    public Object d;
    /** mProfile: the parsed profile (DexProfileData[]). */
    public Object e;
    /** mTranscodedProfile: the transcoded bytes (byte[]). */
    public Object f;

    public DeviceProfileWriter(AssetManager assetManager, ProfileInstaller.DiagnosticsCallback diagnosticsCallback,
            String apkName, File currentProfile) {
        this.diagnostics = diagnosticsCallback;
        this.d = apkName;
        this.c = currentProfile;
        this.b = desiredVersion();
    }

    private static byte[] desiredVersion() {
        switch (Build.VERSION.SDK_INT) {
            case 24:
            case 25:
                return new byte[] {'0', '0', '1', '\u0000'};
            case 26:
                return new byte[] {'0', '0', '5', '\u0000'};
            case 27:
                return new byte[] {'0', '0', '9', '\u0000'};
            case 28:
            case 29:
            case 30:
                return new byte[] {'0', '1', '0', '\u0000'};
            case 31:
            case 32:
            case 33:
            case 34:
                return new byte[] {'0', '1', '5', '\u0000'};
            default:
                return null;
        }
    }

    /** openStreamFromAssets: the asset at location, or null when the APK has none. */
    public FileInputStream d(AssetManager assets, String location) throws IOException {
        try {
            return assets.openFd(location).createInputStream();
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /** result: hands a result code to the diagnostics callback. */
    public void f(int code, Object data) {
        this.diagnostics.onResultReceived(code, data);
    }
}
