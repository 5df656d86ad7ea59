package app.foreground;

/**
 * The callback that webview_flutter's pigeon registrar hands to removeStrongReference when the
 * instance manager finalizes an instance: it only carries the instance's identifier, which the
 * reply (ChannelHandler2 kind 28) names in its log line when Dart answers with a failure. Kind 2 is
 * the only kind anything builds.
 */
public final class IdentifierTask {
    public final long identifier;
    public final int kind;

    public IdentifierTask(long identifier, int kind) {
        this.identifier = identifier;
        this.kind = kind;
    }
}
