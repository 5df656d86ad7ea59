/*
 * Stand-in for androidx.profileinstaller.DexProfileData (an AAR-only AndroidX library), written
 * for this project: the type of one dex file's entry in a parsed baseline profile. The app's code
 * only passes these along.
 */
package androidx.profileinstaller;

public final class DexProfileData {
    DexProfileData() {}
}
