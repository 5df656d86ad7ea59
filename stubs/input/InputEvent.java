package input;

/**
 * Argument of SharedLock.handleEvent, which only null-checks its payload. Part of the library code
 * that the build merged into app.foreground.SharedLock (createRequest and handleEvent, which
 * nothing calls). Which library it came from is not known, so only what that code touches is here.
 */
public final class InputEvent {
    public final Object payload;

    public InputEvent(Object payload) {
        this.payload = payload;
    }
}
