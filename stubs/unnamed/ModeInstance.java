package unnamed;

/**
 * What ServiceFactory's kinds 8, 12, 13 and default make (nothing constructs those kinds): library
 * code that the build merged in, not identified. Only its constructor is here.
 */
public final class ModeInstance {
    public final int mode;

    public ModeInstance(int mode) {
        this.mode = mode;
    }
}
