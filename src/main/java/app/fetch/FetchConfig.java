/*
 * Builds one OkHttp client per node config: the connect timeout comes from the constructor, reads
 * time out after 20 seconds, HTTP and HTTPS redirects are followed, and every request gets timing
 * and event hooks keyed by the node id.
 */
package app.fetch;

import app.webview.channel.PigeonHandler;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;

public final class FetchConfig {
  public final int ownerId;
  public final String baseUrl;
  public final OkHttpClient client;
  public int maxConcurrency;
  public double bandwidthLimit = Double.POSITIVE_INFINITY;
  public int retryCount;
  public int bufferSize;

  public FetchConfig(int id, String baseUrl, int timeoutMillis) {
    ownerId = id;
    this.baseUrl = baseUrl;
    OkHttpClient.Builder borrowed = new OkHttpClient.Builder();
    borrowed.connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
    borrowed.readTimeout(20000, TimeUnit.MILLISECONDS);
    borrowed.followRedirects(true);
    borrowed.followSslRedirects(true);
    borrowed.addNetworkInterceptor(new NodeTimingInterceptor(id));
    borrowed.eventListenerFactory(new PigeonHandler(id));
    // A null base URL keeps OkHttp's default DNS; only a non-null one installs the override.
    if (baseUrl != null) {
      NodeDns hostOverride = new NodeDns(baseUrl, 2);
      borrowed.dns(hostOverride);
    }
    client = borrowed.build();
  }
}
