/*
 * An OkHttp interceptor that, when ErrorLog.check() returns true, times each call and wraps the
 * response body in a TimedResponseBody. The body is tagged with a label built from the node index,
 * the identity hashes of the call and connection, and a hash of the host. When the check returns
 * false, the request passes straight through unchanged. Both paths cast the chain to OkHttp's
 * internal RealInterceptorChain, so any other Chain implementation fails with a
 * ClassCastException.
 */
package app.fetch;

import app.log.ErrorLog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.connection.Exchange;
import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.http.RealInterceptorChain;

public final class NodeTimingInterceptor implements Interceptor {
  /**
   * Converts the nanoTime difference since startNanos to whole milliseconds, truncating, so 1.9 ms
   * reads as 1.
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
  public Response intercept(Interceptor.Chain chain) throws IOException {
    // When logging is off, the response is returned as-is and no timing wrapper is added.
    if (!ErrorLog.check()) {
      RealInterceptorChain realChain = (RealInterceptorChain) chain;
      return realChain.proceed(realChain.request());
    }

    long startNanos = System.nanoTime();
    RealInterceptorChain realChain = (RealInterceptorChain) chain;
    Request request = realChain.request();
    Response response = realChain.proceed(request);
    // The exchange may be null; the connection is then null, and System.identityHashCode(null)
    // puts 0 in the label.
    Exchange exchange = realChain.getExchange$okhttp();
    RealConnection connection =
        exchange != null ? exchange.getConnection$okhttp() : null;

    // Only the host's hashCode goes into the label, never the full URL.
    String label =
        "node="
            + this.nodeIndex
            + " callObject="
            + System.identityHashCode(realChain.call())
            + " connection="
            + System.identityHashCode(connection)
            + " uriHash="
            + request.url().host().hashCode();

    sanitizeHeader(request.header("Range"));
    sanitizeHeader(response.header("Content-Range"));
    sanitizeHeader(response.header("CF-Cache-Status"));
    elapsedMillis(startNanos);
    ErrorLog.check();

    ResponseBody body = response.body();
    // A response without a body is returned unchanged because there is nothing to time.
    if (body == null) {
      return response;
    }

    // The response is rebuilt with the wrapped body so that reads made by the caller go through
    // ThroughputSource.
    Response.Builder responseBuilder = response.newBuilder();
    responseBuilder.body(
        new TimedResponseBody(body, label));
    return responseBuilder.build();
  }

  public final int nodeIndex;
}
