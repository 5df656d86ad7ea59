package app.support;

/**
 * What ServiceFactory's kind 11 makes (nothing constructs that kind): library code that the build
 * merged in, not identified. Only its constructor is here.
 */
public final class DefaultInstance {
    public final int mode;

    public DefaultInstance(int mode) {
        this.mode = mode;
    }
}
