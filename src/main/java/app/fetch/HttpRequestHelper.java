package app.fetch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class HttpRequestHelper {

  public static final O2.C_2 DEFAULT_CLIENT;

  static {
    O2.B_2 builder = new O2.B_2();
    // 8 s timeouts
    builder.v = P2.b_2.b(8000L);
    builder.w = P2.b_2.b(8000L);
    builder.h = true;
    builder.i = true;
    DEFAULT_CLIENT = new O2.C_2(builder);
  }

  /**
   * User-Agent goes to the factory, never into the default headers. A non-empty map replaces the
   * store's old contents under its lock. An empty map leaves them untouched.
   */
  public static G1.K1_2 createDataSource(
      O2.d_2 callFactory, Map<String, String> headers, String userAgent) {
    String ua = resolveUserAgent(userAgent, headers);
    G1.K1_2 factory = new G1.K1_2(callFactory);
    // A null agent leaves the factory's own agent value unchanged.
    if (ua != null) factory.c = ua;

    Map<String, String> defaults = new LinkedHashMap<>();
    for (Map.Entry<String, String> e : headers.entrySet()) {
      if (!"User-Agent".equalsIgnoreCase(e.getKey())) {
        defaults.put(e.getKey(), e.getValue());
      }
    }
    if (!defaults.isEmpty()) {
      B0.b_2 store = (B0.b_2) factory.b;
      synchronized (store) {
        store.c = null;
        ((HashMap) store.b).clear();
        ((HashMap) store.b).putAll(defaults);
      }
    }
    return factory;
  }

  /**
   * Copies every setting into a new builder so upstream stays unchanged. The agent interceptor
   * goes last among network interceptors; a null agent strips the header.
   */
  public static O2.C_2 buildClient(O2.C_2 upstream, Map<String, String> requestHeaders, String userAgent) {
    String ua = resolveUserAgent(userAgent, requestHeaders);
    O2.B_2 builder = new O2.B_2();
    builder.a = upstream.a;
    builder.b = upstream.b;
    ArrayList interceptors = builder.c;
    l2.o_2.Y(upstream.c, interceptors);
    ArrayList netInterceptors = builder.d;
    l2.o_2.Y(upstream.d, netInterceptors);
    builder.e = upstream.e;
    builder.f = upstream.f;
    builder.g = upstream.g;
    builder.h = upstream.h;
    builder.i = upstream.i;
    builder.j = upstream.j;
    builder.k = upstream.k;
    builder.l = upstream.l;
    builder.m = upstream.m;
    builder.n = upstream.n;
    builder.o = upstream.o;
    builder.p = upstream.p;
    builder.q = upstream.q;
    builder.r = upstream.r;
    builder.s = upstream.s;
    builder.t = upstream.t;
    builder.u = upstream.u;
    builder.v = upstream.v;
    builder.w = upstream.w;
    builder.x = upstream.x;
    builder.y = upstream.y;
    builder.z = upstream.z;
    netInterceptors.add(new UserAgentInterceptor(ua));
    return new O2.C_2(builder);
  }

  /**
   * An explicit agent wins over a header; both are trimmed, and blank counts as absent. headers
   * must not be null.
   */
  public static String resolveUserAgent(String userAgent, Map<String, String> headers) {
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
