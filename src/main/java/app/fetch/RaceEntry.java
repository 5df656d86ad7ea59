/*
 * Turns the outcome of one node's attempt into a ProbeEvent for reporting. Failures are classified
 * into a category, and a Cloudflare edge tag and cache status are pulled from the response
 * headers. A null attempt result is treated as an attempt with no data: zero bytes, zero time and
 * no headers.
 */
package app.fetch;


import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;

public final class RaceEntry {
  public final Future future;
  public final String nodeName;

  public RaceEntry(final int nodeId, final String nodeName, final Future future) {
    this.nodeName = nodeName;
    this.future = future;
  }

  /**
   * The cancelled flag and an explicit reason come from the caller; the reason, if non-null, is
   * kept as the category.
   */
  public final ProbeEvent buildSample(
      final AttemptResult attemptResult, final boolean cancelled, final String reason) {
    final FetchContinuation continuation =
        attemptResult == null ? null : attemptResult.continuation;
    // success means a continuation exists; headerCommitted additionally needs
    // attemptResult.complete.
    final boolean success = continuation != null;
    final boolean headerCommitted = success && attemptResult.complete;
    // A failure is considered only when an attempt exists but produced no continuation.
    final IOException failure =
        attemptResult != null && !success ? attemptResult.error : null;
    // Retryable when the caller says the attempt was cancelled, or when the failure's cause chain
    // or messages look like a cancellation.
    final boolean retryable = cancelled || failure != null && RequestRacer.isCanceled(failure);
    Integer statusCode = null;
    if (failure != null) {
      final InvalidResponseCodeException httpException =
          (InvalidResponseCodeException) RequestRacer.findCause(failure, InvalidResponseCodeException.class);
      if (httpException != null) {
        statusCode = httpException.responseCode;
      }
    }
    String category = reason;
    if (!headerCommitted && reason == null && failure != null) {
      // classifyFailure returns 1–9 and the switch works on the value minus one. For example, a
      // SocketTimeoutException gives 3, so case 2, "timeout". Kind 7 gives 6 and kind 9 gives 8;
      // both fall to "transport_error".
      switch (RequestRacer.classifyFailure(failure) - 1) {
        case 4 -> category = "connectivity";
        case 1, 0 -> category = "http_response";
        case 2 -> category = "timeout";
        case 3 -> category = "dns";
        case 5 -> category = "ssl";
        case 7 -> category = "cancelled";
        default -> category = "transport_error";
      }
    }
    // A continuation that is not complete and has no other category is labelled
    // "incomplete_sample".
    if (!headerCommitted && success && category == null) {
      category = "incomplete_sample";
    }
      Map calls = success ? continuation.headers : null;
      if (calls == null) {
          calls = Collections.emptyMap();
      }
    final String cfRay = ResponseHeaders.findHeaderValue("CF-Ray", calls);
    String edgeTag = null;
    // Takes the last comma-separated value and the text after its last dash, upper-cased. "abc,
    // 123-lax" gives "LAX", which is kept only if it matches CURRENCY_CODE_PATTERN.
    if (cfRay != null) {
      final int lastCommaIndex = cfRay.lastIndexOf(',');
      final String tagCandidate =
          (lastCommaIndex < 0 ? cfRay : cfRay.substring(lastCommaIndex + 1)).trim();
      final int dashIndex = tagCandidate.lastIndexOf('-');
      // A value with no dash, or one ending in a dash, yields no tag.
      if (dashIndex >= 0 && dashIndex != tagCandidate.length() - 1) {
        edgeTag =
            tagCandidate.substring(dashIndex + 1).trim().toUpperCase(Locale.US);
        if (!ResponseHeaders.CURRENCY_CODE_PATTERN.matcher(edgeTag).matches()) {
          edgeTag = null;
        }
      }
    }
    final String cacheStatusHeader =
        ResponseHeaders.findHeaderValue("CF-Cache-Status", calls);
    String cacheStatusToken = null;
    // Same last-comma rule: "MISS, hit" becomes "HIT", which is kept only if it matches
    // TOKEN_PATTERN.
    if (cacheStatusHeader != null) {
      final int lastCommaIndex = cacheStatusHeader.lastIndexOf(',');
      final String tokenCandidate =
          (lastCommaIndex < 0
                  ? cacheStatusHeader
                  : cacheStatusHeader.substring(lastCommaIndex + 1))
              .trim();
      final String trimmedToken = tokenCandidate.trim();
      cacheStatusToken = trimmedToken.toUpperCase(Locale.US);
      if (!ResponseHeaders.TOKEN_PATTERN.matcher(cacheStatusToken).matches()) {
        cacheStatusToken = null;
      }
    }
    // Byte count, latency and throughput are copied from the attempt, or are zero when there is
    // none.
    final int bytesTransferred = attemptResult == null ? 0 : attemptResult.cachedBytes;
    final long elapsedMillis = attemptResult == null ? 0L : attemptResult.latencyMillis;
    final long throughputBitsPerSecond = attemptResult == null ? 0L : attemptResult.throughput;
    return new ProbeEvent(
        nodeName,
        headerCommitted,
        retryable,
        bytesTransferred,
        elapsedMillis,
        throughputBitsPerSecond,
        statusCode,
        category,
        edgeTag,
        cacheStatusToken);
  }
}
