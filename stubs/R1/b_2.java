package R1;

/**
 * Target of app.foreground.DispatchTask2 kind 12, which calls B(). Library code that the build
 * merged in under this name; which class it was is not known and nothing builds that kind, so only
 * what that code touches is here.
 */
public final class b_2 {
    private b_2() {}

    public void B() {
    }
}
