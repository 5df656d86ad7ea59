package K0;

/**
 * Target of app.foreground.DispatchTask2's default kind, which only checks it for null. Library code
 * that the build merged in under this name; which class it was is not known and nothing builds that
 * kind, so it is an empty class here.
 */
public final class h_2 {
    private h_2() {}
}
