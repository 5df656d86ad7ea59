package event;

/**
 * The single result of SharedLock.handleEvent. Part of the library code that the build merged into
 * app.foreground.SharedLock (createRequest and handleEvent, which nothing calls). Which library it
 * came from is not known, so only what that code touches is here.
 */
public final class EventResult {
    public static final EventResult INSTANCE = new EventResult();

    private EventResult() {}
}
