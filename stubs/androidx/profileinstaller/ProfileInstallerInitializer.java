/*
 * Stand-in for androidx.profileinstaller.ProfileInstallerInitializer (an AAR-only AndroidX
 * library), written for this project with only what the app's code names: the type of the
 * initializer that starts the baseline-profile install.
 */
package androidx.profileinstaller;

public class ProfileInstallerInitializer {
    public ProfileInstallerInitializer() {}
}
