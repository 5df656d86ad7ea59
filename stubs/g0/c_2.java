package g0;

/**
 * Target of app.foreground.DispatchTask2 kind 21, which calls y(). Library code that the build
 * merged in under this name (perhaps media3's source package, by its place among the media3
 * packages); which class it was is not known and nothing builds that kind, so only what that code
 * touches is here.
 */
public final class c_2 {
    private c_2() {}

    public void y() {
    }
}
