package M;

/**
 * Target of app.foreground.DispatchTask2 kind 3: the build's holder of the two values that media3's
 * AudioBecomingNoisyManager unregistration captures (b, the context; c, the receiver). It is a class
 * the build made, with no name in the library, and nothing builds that kind, so only what that code
 * touches is here.
 */
public final class b_2 {
    public Object b;
    public Object c;

    private b_2() {}
}
