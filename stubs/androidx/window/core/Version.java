/*
 * Stand-in for androidx.window's androidx.window.core.Version (an AAR-only AndroidX library),
 * written for this project with only the members the app's code uses: the parsed
 * major.minor.patch[-description] value.
 */
package androidx.window.core;

public final class Version {
    public final int major;
    public final int minor;
    public final int patch;
    public final String description;

    public Version(int major, int minor, int patch, String description) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.description = description;
    }
}
