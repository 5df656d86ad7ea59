/*
 * Stand-in for androidx.profileinstaller.ProfileVerifier (an AAR-only AndroidX library), written
 * for this project with only the member the app's code calls. The library records there whether
 * the installed profile was compiled; this host has no ART profile compiler, so nothing is
 * recorded.
 */
package androidx.profileinstaller;

import android.content.Context;

public final class ProfileVerifier {
    private ProfileVerifier() {}

    public static void writeProfileVerification(Context context, boolean forceVerifyCurrentProfile) {}
}
