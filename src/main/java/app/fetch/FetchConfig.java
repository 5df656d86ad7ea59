package app.fetch;

import app.webview.channel.PigeonHandler;

public final class FetchConfig {
  public final int ownerId;
  public final String baseUrl;
  public final O2.C_2 client;
  public int maxConcurrency;
  public double bandwidthLimit = Double.POSITIVE_INFINITY;
  public int retryCount;
  public int bufferSize;

  /**
   * Only one of the two timeouts comes from timeoutMillis; the other is fixed at 20000 ms. A null
   * baseUrl leaves `k` as it was.
   */
  public FetchConfig(int id, String baseUrl, int timeoutMillis) {
    ownerId = id;
    this.baseUrl = baseUrl;
    O2.B_2 borrowed = new O2.B_2();
    borrowed.v = P2.b_2.b(timeoutMillis);
    borrowed.w = P2.b_2.b(20000);
    borrowed.h = true;
    borrowed.i = true;
    borrowed.d.add(new NodeTimingInterceptor(id));
    borrowed.e = new PigeonHandler(id);
    if (baseUrl != null) {
      K2.v hostOverride = new K2.v(baseUrl, 2);
      // `z` is reset only when the new value differs from the current `k`.
      if (!hostOverride.equals(borrowed.k)) {
        borrowed.z = null;
      }
      borrowed.k = hostOverride;
    }
    client = new O2.C_2(borrowed);
  }
}
