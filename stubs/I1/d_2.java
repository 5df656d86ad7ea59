package I1;

/**
 * An entry of H1.e_2's queue, whose runnable app.foreground.DispatchTask2 kind 2 runs. Library code
 * that the build merged in under this name; which class it was is not known, so only what that code
 * touches is here.
 */
public final class d_2 {
    public Runnable a;

    private d_2() {}
}
