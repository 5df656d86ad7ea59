package o0;

/**
 * Target of app.foreground.DispatchTask2 kind 24, which calls h.d(). Library code that the build
 * merged in under this name (media3's video package gives that kind's neighbours 25 and 26); which
 * class it was, and the type of h, are not known and nothing builds that kind, so only what that
 * code touches is here.
 */
public final class c_2 {
    public Listener h;

    private c_2() {}

    /** The unknown type of h: only the call that code makes. */
    public interface Listener {
        void d();
    }
}
