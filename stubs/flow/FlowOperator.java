package flow;

/**
 * Built with kind 14 by SharedLock.createRequest. Part of the library code that the build merged
 * into app.foreground.SharedLock (createRequest and handleEvent, which nothing calls). Which
 * library it came from is not known, so only what that code touches is here.
 */
public final class FlowOperator {
    public final int kind;

    public FlowOperator(int kind) {
        this.kind = kind;
    }
}
