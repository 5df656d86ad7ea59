/*
 * Stand-in for androidx.profileinstaller.ProfileTranscoder (an AAR-only AndroidX library), written
 * for this project with only the members the app's code uses. The magic numbers are the
 * library's. Reading and transcoding ART profile formats is not reproduced: those calls throw
 * IllegalStateException, which the install treats as an unreadable profile and skips.
 */
package androidx.profileinstaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ProfileTranscoder {
    public static final byte[] MAGIC_PROF = {'p', 'r', 'o', '\u0000'};
    public static final byte[] MAGIC_PROFM = {'p', 'r', 'm', '\u0000'};

    private ProfileTranscoder() {}

    public static DexProfileData[] readProfile(InputStream is, byte[] version, String apkName) throws IOException {
        throw new IllegalStateException("Unsupported version");
    }

    public static DexProfileData[] readMeta(InputStream is, byte[] metadataVersion, byte[] desiredProfileVersion,
            DexProfileData[] profile) throws IOException {
        throw new IllegalStateException("Unsupported meta version");
    }

    public static boolean transcodeAndWriteBody(OutputStream os, byte[] desiredVersion, DexProfileData[] data)
            throws IOException {
        throw new IllegalStateException("Unsupported version");
    }
}
