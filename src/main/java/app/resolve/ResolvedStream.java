package app.resolve;

import java.util.HashMap;

/**
 * A playable URL with the headers to request it with, as a refresh of an HLS stream returns it
 * (PlaybackRefreshBridge's "resolvePlayback" reply, or StreamSourceResolver.resolve).
 */
public final class ResolvedStream {
    public final String url;
    public final HashMap headers;

    public ResolvedStream(String url, HashMap headers) {
        this.url = url;
        this.headers = headers;
    }
}
