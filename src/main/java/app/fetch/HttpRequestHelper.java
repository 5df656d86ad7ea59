/*
 * Builds OkHttp-based networking for playback with a chosen User-Agent. The shared client uses 8 s
 * connect and read timeouts and follows redirects. createDataSource puts the agent on a media3
 * OkHttpDataSource factory and the remaining headers into its default request properties;
 * buildClient derives a client from an upstream one with an interceptor that enforces the agent.
 * Both resolve the agent the same way, so an explicit value beats a header.
 */
package app.fetch;

import androidx.media3.datasource.HttpDataSource.RequestProperties;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import okhttp3.Call;
import okhttp3.OkHttpClient;

public abstract class HttpRequestHelper {

  public static final OkHttpClient DEFAULT_CLIENT;

  static {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    // 8 s timeouts
    builder.connectTimeout(8000L, TimeUnit.MILLISECONDS);
    builder.readTimeout(8000L, TimeUnit.MILLISECONDS);
    builder.followRedirects(true);
    builder.followSslRedirects(true);
    DEFAULT_CLIENT = builder.build();
  }

  public static OkHttpDataSource.Factory createDataSource(
      Call.Factory callFactory, Map<String, String> headers, String userAgent) {
    String ua = resolveUserAgent(userAgent, headers);
    OkHttpDataSource.Factory factory = new OkHttpDataSource.Factory(callFactory);
    if (ua != null) factory.userAgent = ua;

    // User-Agent is left out, matched case-insensitively, because the factory carries it
    // separately; insertion order is kept.
    Map<String, String> defaults = new LinkedHashMap<>();
    for (Map.Entry<String, String> e : headers.entrySet()) {
      if (!"User-Agent".equalsIgnoreCase(e.getKey())) {
        defaults.put(e.getKey(), e.getValue());
      }
    }
    if (!defaults.isEmpty()) {
      RequestProperties store = (RequestProperties) factory.defaultRequestProperties;
      // Only when other headers exist, the factory's properties are replaced rather than merged,
      // and the cached snapshot is dropped so the next read rebuilds it.
      synchronized (store) {
        store.requestPropertiesSnapshot = null;
        ((HashMap) store.requestProperties).clear();
        ((HashMap) store.requestProperties).putAll(defaults);
      }
    }
    return factory;
  }

  public static OkHttpClient buildClient(OkHttpClient upstream, Map<String, String> requestHeaders, String userAgent) {
    String ua = resolveUserAgent(userAgent, requestHeaders);
    OkHttpClient.Builder builder = upstream.newBuilder();
    List netInterceptors = builder.networkInterceptors();
    // As a network interceptor it runs on each request actually sent, redirects included; a null
    // agent makes it strip the header.
    netInterceptors.add(new UserAgentInterceptor(ua));
    return builder.build();
  }

  public static String resolveUserAgent(String userAgent, Map<String, String> headers) {
    // A blank explicit value is ignored; otherwise the first non-blank User-Agent header in map
    // order is used, trimmed, and null means none was found.
    if (userAgent != null && !userAgent.trim().isEmpty()) {
      return userAgent.trim();
    }
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      if ("User-Agent".equalsIgnoreCase(entry.getKey()) && !entry.getValue().trim().isEmpty()) {
        return entry.getValue().trim();
      }
    }
    return null;
  }
}
