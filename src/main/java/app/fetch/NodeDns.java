package app.fetch;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import okhttp3.Dns;
import okhttp3.HttpUrl;

/**
 * The app's DNS of one racing node (kind 2, FetchConfig): every host name resolves to the node's
 * address, so a request keeps its URL, Host and TLS name but connects to the node. baseUrl is the
 * node as configured, a URL or a bare host.
 */
public final class NodeDns implements Dns {
    public final String baseUrl;
    public final int kind;

    public NodeDns(String baseUrl, int kind) {
        this.baseUrl = baseUrl;
        this.kind = kind;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        HttpUrl url = HttpUrl.parse(baseUrl.trim());
        return Dns.SYSTEM.lookup(url != null ? url.host() : baseUrl.trim());
    }
}
