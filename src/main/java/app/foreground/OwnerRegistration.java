package app.foreground;

import io.flutter.plugin.common.MethodChannel;

/**
 * One attachment of the owner channel "x0.d1": the id MainActivity drew from ForegroundState.counter
 * for it and the channel itself. ForegroundState.current holds the registration that is attached
 * now; backgroundTimeout events go out on its channel.
 */
public final class OwnerRegistration {
    public final long id;
    public final MethodChannel channel;
    public final int flags;

    public OwnerRegistration(long id, MethodChannel channel, int flags) {
        this.id = id;
        this.channel = channel;
        this.flags = flags;
    }

    @Override
    public String toString() {
        return "OwnerRegistration(id=" + id + ")";
    }
}
