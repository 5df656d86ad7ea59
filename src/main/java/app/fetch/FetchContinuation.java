/*
 * Serves a fetch result as a single byte stream. It first returns the bytes that
 * ResourceFetcher.readResponse already buffered, then, when allowed, reads more from the owner's
 * OkHttp data source. A bounded probe either ends at its buffer or, when flagged as a
 * continuation, reopens the source once at the first unbuffered offset. An unbounded result keeps
 * reading the source that readResponse left open. The owner's cancellation is checked on every
 * read, and closing the owner gives back its request budget.
 */
package app.fetch;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import app.foreground.RequestLimiter;

import android.net.Uri;

import app.log.ErrorLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns an opened upstream continuation from the first byte after the drained bounded reservoir.
 */
public final class FetchContinuation {
  public final ResourceFetcher owner;
  public final byte[] cachedBytes;
  public final long startOffset;
  public final boolean bounded;
  public final boolean continuation;
  public final Uri uri;
  public final Map<String, List<String>> headers;

  public int position;
  public boolean requested;
  public boolean finished;

  public FetchContinuation(
    ResourceFetcher fetcher,
    byte[] bytes,
    long total,
    boolean boundedProbe,
    boolean followUp,
    Uri responseUri,
    Map<String, List<String>> responseHeaders
  ) {
    owner = fetcher;
    cachedBytes = bytes;
    startOffset = total;
    bounded = boundedProbe;
    continuation = followUp;
    uri = responseUri;
    headers = responseHeaders;
  }

  /**
   * Closing goes through the owner, which closes the data source, returns the limiter permits and
   * removes the registration; the owner's closed flag absorbs repeated calls.
   */
  public void closeOwner() throws IOException {
    ResourceFetcher currentOwner = owner;
    int fetcherRequest = currentOwner.requestIndex;
    int nodeIndex = currentOwner.config.ownerId;
    int cachedByteCount = cachedBytes.length;
    ErrorLog.trace();
    currentOwner.close();
  }

  public void drain() throws IOException {
    ResourceFetcher currentOwner = owner;
    RequestRegistration currentCancellation = currentOwner.cancellation;
    FetchConfig nodeConfig = currentOwner.config;
    // Rejects every bounded result, including one flagged as a continuation, before anything is
    // read.
    if (bounded) throw new IOException("bounded probe loser must not open a continuation");
    int nodeIndex = nodeConfig.ownerId;
    ErrorLog.trace();
    byte[] buffer = new byte[16384];
    int read;
    // Reads and discards 16 KiB chunks until end of stream; an exception is rethrown unchanged
    // after the cancellation reason is sampled for logging.
    do {
      try {
        read = read(buffer, 0, 16384);
      } catch (Throwable e) {
        String terminalCancellation = currentCancellation.currentReason();
        ErrorLog.trace();
        throw e;
      }
    } while (read != -1);
    String finishReason = currentCancellation.currentReason();
    ErrorLog.trace();
  }

  public int ownerIndex() {
    return owner.config.ownerId;
  }

  public int read(byte[] buffer, int offset, int length) throws IOException {
    ResourceFetcher currentOwner = owner;
    FetchConfig nodeConfig = currentOwner.config;
    OkHttpDataSource currentSource = currentOwner.dataSource;
    RequestRegistration currentCancellation = currentOwner.cancellation;
    currentCancellation.throwIfCanceled();
    if (position < cachedBytes.length) {
      int bytes = Math.min(length, cachedBytes.length - position);
      System.arraycopy(cachedBytes, position, buffer, offset, bytes);
      position += bytes;
      return bytes;
    }
    // A bounded probe without a continuation ends at its buffer, even if the server had more
    // bytes.
    if (bounded && !continuation) return -1;
    if (continuation && !requested) {
      // The offset is relative to the owner's DataSpec: with position 1000 and 4096 buffered
      // bytes, the reopened request starts at 5096.
      long continuationOffset = cachedBytes.length;
      currentCancellation.throwIfCanceled();
      DataSpec continuationSpec = currentOwner.dataSpec.subrange(continuationOffset);
      int nodeIndex = nodeConfig.ownerId;
      ErrorLog.trace();
      if (currentOwner.validator != null) {
        var requestHeaders = new HashMap<>(continuationSpec.httpRequestHeaders);
        // If-Range carries the validator's ETag, so a resource that has changed is answered in
        // full rather than as a range after the buffered prefix.
        requestHeaders.put("If-Range", currentOwner.validator.etag);
        DataSpec.Builder specBuilder = continuationSpec.buildUpon();
        specBuilder.httpRequestHeaders = requestHeaders;
        continuationSpec = specBuilder.build();
      }
      currentSource.open(continuationSpec);
      if (currentOwner.validator != null) {
        currentOwner.validator.onStart(currentSource.getResponseHeaders(), continuationSpec.position);
      }
      currentCancellation.throwIfCanceled();
      ErrorLog.trace();
      // The flag is set only after open succeeds and the cancellation check passes, so a failed
      // open is attempted again on the next read.
      requested = true;
    }
    int n = currentSource.read(buffer, offset, length);
    if (n > 0) return n;
    if (n == -1 && requested && !finished) {
      finished = true;
      int nodeIndex = nodeConfig.ownerId;
      ErrorLog.trace();
    }
    return n;
  }

  public void handOverBudget(FetchContinuation next) {
    var current = owner.lease;
    var incoming = next.owner.lease;
    synchronized ((RequestLimiter) current.d) {
      // Locks the same limiter monitor that releaseBudget uses. The handover is refused if either
      // lease was already released, if the current one was opened bounded, or if the incoming one
      // was opened unbounded.
      if (current.b || incoming.b || current.a || !incoming.a) {
        throw new IllegalStateException("invalid request budget handover");
      }
      current.c = incoming;
    }
  }
}
