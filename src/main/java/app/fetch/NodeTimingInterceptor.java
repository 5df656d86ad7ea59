package app.fetch;

import app.logging.ErrorLog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Wraps each response body in a TimedResponseBody labelled with the node index and the identity
 * hashes of call and connection. Requests pass through untouched when ErrorLog.check() is false.
 */
public final class NodeTimingInterceptor implements O2.Interceptor {
  /**
   * nanoTime is monotonic, so wall-clock changes do not skew the result. Sub-millisecond
   * remainders are truncated.
   */
  public static long elapsedMillis(long startNanos) {
    return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
  }

  public static void sanitizeHeader(String value) {
    if (value == null) {
      return;
    }
    if (value.length() <= 100 && value.matches("[A-Za-z0-9 =/*,._-]+")) {
      value.replace(' ', '_');
    }
  }

  public NodeTimingInterceptor(int nodeIndex) {
    this.nodeIndex = nodeIndex;
  }

  @Override
  public O2.Response intercept(O2.Chain chain) throws IOException {
    if (!ErrorLog.check()) {
      T2.RealInterceptorChain realChain = (T2.RealInterceptorChain) chain;
      return realChain.proceed(realChain.request);
    }

    long startNanos = System.nanoTime();
    T2.RealInterceptorChain realChain = (T2.RealInterceptorChain) chain;
    O2.Request request = realChain.request;
    O2.Response response = realChain.proceed(request);
    S2.Exchange exchange = realChain.exchange;
    S2.RealConnection connection =
        exchange != null ? (S2.RealConnection) exchange.connection : null;

    String label =
        "node="
            + this.nodeIndex
            + " callObject="
            + System.identityHashCode(realChain.call)
            + " connection="
            + System.identityHashCode(connection)
            + " uriHash="
            + request.url.h.hashCode();

    sanitizeHeader(request.headers.get("Range"));
    sanitizeHeader(O2.Response.a(response, "Content-Range"));
    sanitizeHeader(O2.Response.a(response, "CF-Cache-Status"));
    elapsedMillis(startNanos);
    ErrorLog.check();

    O2.ResponseBody body = response.body;
    // Responses without a body are returned as they are.
    if (body == null) {
      return response;
    }

    // The body is replaced on a builder copy, since the response itself is not modified.
    O2.Response.Builder responseBuilder = response.newBuilder();
    responseBuilder.body =
        new TimedResponseBody(body, label);
    return responseBuilder.build();
  }

  public final int nodeIndex;
}
