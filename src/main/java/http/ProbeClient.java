package http;

import app.foreground.ChannelHandler2;
import app.webview.channel.PigeonHandler;

import java.util.List;

/**
 * The side of a node probe that its samples go to: the listener that receives each batch of
 * samples, and the proxy choice (PigeonHandler kinds 14 and 16) for the probe's requests.
 */
public final class ProbeClient {
    public final ChannelHandler2 listener;
    public final PigeonHandler proxies;

    public ProbeClient(ChannelHandler2 listener, PigeonHandler proxies) {
        this.listener = listener;
        this.proxies = proxies;
    }

    /** Hands one batch of samples to the listener. */
    public void deliver(List<?> batch) {
        listener.onResults((List<app.fetch.ProbeEvent>) batch);
    }
}
