package app.foreground;

/**
 * What ResultCallbackAdapter's logging kinds wrap (nothing constructs those kinds): a request with
 * the id of its owner. Only the member that code reads is here.
 */
public final class OwnedRequest {
    public final long ownerId;

    public OwnedRequest(long ownerId) {
        this.ownerId = ownerId;
    }
}
