/*
 * Runs one fetch attempt against a node. load binds the current thread to the attempt's
 * cancellation registration. open takes a class permit (bounded or unbounded) and a global permit
 * from the shared RequestLimiter. readResponse then opens the OkHttp data source, buffers up to
 * the requested byte count and wraps the bytes in a FetchContinuation. On success the permits and
 * the open source pass to that continuation, which can release them through closeOwner; on failure
 * load closes the fetcher itself. Atomic flags on releaseBudget and close ensure permits and
 * registration are given back once.
 */
package app.fetch;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource.RequestProperties;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import app.foreground.ByteRange;
import app.foreground.RequestLimiter;

import android.net.Uri;

import app.log.ErrorLog;
import probe.ProbeResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import okhttp3.Call;

public final class ResourceFetcher {
  public final int requestIndex;
  public final FetchConfig config;
  public final DataSpec dataSpec;
  public final RequestLimiter limiter;
  public final boolean bounded;
  public final Semaphore semaphore;
  public final int requested;
  public final PhaseTimer timings;
  public final OkHttpDataSource dataSource;
  public final RequestRegistration cancellation;
  public final AtomicBoolean opened = new AtomicBoolean();
  public final AtomicBoolean closed = new AtomicBoolean();
  public O2.l_2 lease;
  public ResponseSink validator;

  public ResourceFetcher(
    int index,
    FetchConfig nodeConfig,
    DataSpec spec,
    Map<String, String> headers,
    String userAgent,
    RequestLimiter requestLimiter,
    boolean bounded,
    int bytes,
    CancelScope scope
  ) {
    requestIndex = index;
    config = nodeConfig;
    dataSpec = spec;
    Map<String, String> requestHeaders = new HashMap<>(headers);
    limiter = requestLimiter;
    this.bounded = bounded;
    semaphore = (Semaphore) requestLimiter.global;
    requested = bytes;
    timings = new PhaseTimer(bytes);
    var stickyFactory = new StickyCallFactory(
      HttpRequestHelper.buildClient(nodeConfig.client, requestHeaders, userAgent),
      index,
      nodeConfig.ownerId
    );
    OkHttpDataSource.Factory source = HttpRequestHelper.createDataSource(stickyFactory, requestHeaders, userAgent);
    dataSource = source.createDataSource();
    // Each fetcher takes a fresh id from the scope's counter and joins the scope's registry before
    // any request is sent, so a scope-wide cancel can reach it.
    long registrationId = scope.registrationCount.incrementAndGet();
    RequestRegistration registration = new RequestRegistration(scope, registrationId, stickyFactory);
    ConcurrentHashMap registrations = scope.registrations;
    registrations.put(registrationId, registration);
    CancelScope.logRegistration(registration, "registration=" + registrationId + " active=" + registrations.size());
    String canceledReason = (String) scope.cancelReason.get();
    // If the scope was canceled before this registration existed, the call and runner are canceled
    // at once, so the fetcher cannot start uncanceled.
    if (canceledReason != null) {
      registration.cancelCall(canceledReason, "scope-register-after-cancel");
      registration.interruptRunner("scope-register-after-cancel");
    }
    cancellation = registration;
  }

  public static long elapsedMillis(long startedNanos) {
    // Truncates to whole milliseconds, unlike PhaseTimer.elapsedMillisSince, which rounds up.
    return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos);
  }

  public void open() throws InterruptedIOException, InterruptedException {
    cancellation.throwIfCanceled();
    RequestLimiter requestLimiter = limiter;
    // The class permit is taken before the global one, and releaseBudget returns them in the same
    // order.
    Semaphore limit = (Semaphore) (bounded ? requestLimiter.bounded : requestLimiter.unbounded);
    limit.acquire();
    try {
      ((Semaphore) requestLimiter.global).acquire();
    } catch (InterruptedException e) {
      // If the wait for the global permit is interrupted, the class permit already held is
      // returned so it does not leak.
      limit.release();
      throw e;
    }
    O2.l_2 newLease = new O2.l_2(0);
    newLease.d = requestLimiter;
    newLease.a = bounded;
    lease = newLease;
    // opened is set only once both permits are held. releaseBudget keys off this flag, so a cancel
    // found below returns both permits exactly once.
    opened.set(true);
    try {
      cancellation.throwIfCanceled();
    } catch (InterruptedIOException e) {
      releaseBudget();
      throw e;
    }
  }

  public void close() throws IOException {
    RequestRegistration currentCancellation = cancellation;
    // Only the first close proceeds; later or concurrent calls return without touching the source
    // or the permits.
    if (!closed.compareAndSet(false, true)) {
      return;
    }
    int ownerIndex = config.ownerId;
    Thread currentThread = Thread.currentThread();
    String currentThreadName = currentThread.getName();
    ErrorLog.trace();
    // The nested finally blocks ensure that a failing source close still releases the budget, and
    // that a failing release still unregisters.
    try {
      dataSource.close();
    } finally {
      try {
        releaseBudget();
      } finally {
        currentCancellation.unregister();
        String unregisteredThreadName = Thread.currentThread().getName();
        ErrorLog.trace();
      }
    }
  }

  public void closeQuietly() {
    try {
      close();
    } catch (IOException | RuntimeException e) {
      int ownerIndex = config.ownerId;
      ErrorLog.trace();
    }
  }

  public AttemptResult readResponse(long startedNanos) throws IOException, InterruptedException {
    cancellation.throwIfCanceled();
    DataSpec specToOpen = dataSpec;
    DataSpec requestedSpec = specToOpen;
    int limit = requested;
    // A non-null result marks a bounded probe: the request actually sent is replaced, while the
    // original spec is kept to locate the wanted bytes.
    ProbeResult transientRangeRequest = RangeHeaders.buildRangeRequest(specToOpen, limit);
    if (transientRangeRequest != null) {
      requestedSpec = (DataSpec) transientRangeRequest.request;
    }
    if (transientRangeRequest != null) {
      int current = config.ownerId;
      long requestedPosition = ((DataSpec) transientRangeRequest.original).position;
      ErrorLog.trace();
    }
    long openStartNanos = System.nanoTime();
    timings.waitStart = openStartNanos;
    long contentLength = dataSource.open(requestedSpec);
    // The wait phase covers only the open call; clearing waitStart stops waitDuration from
    // measuring it live.
    timings.waitMillis = PhaseTimer.elapsedMillisSince(timings.waitStart);
    timings.waitStart = -1;
    cancellation.throwIfCanceled();
    Uri selectedUri = dataSource.getUri();
    Map<String, List<String>> sourceHeaders = dataSource.getResponseHeaders();
    Map<String, List<String>> responseHeaders;
    // Headers are copied into unmodifiable lists and an unmodifiable map, so the continuation
    // keeps them after the data source is closed.
    if (sourceHeaders.isEmpty()) {
      responseHeaders = Collections.emptyMap();
    } else {
      Map<String, List<String>> copiedHeaders = new HashMap<>();
      for (Map.Entry<String, List<String>> entry : sourceHeaders.entrySet()) {
        List<String> values = entry.getValue();
        copiedHeaders.put(
          entry.getKey(),
          values == null ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<>(values))
        );
      }
      responseHeaders = Collections.unmodifiableMap(copiedHeaders);
    }
    if (transientRangeRequest != null) {
      ByteRange ownerRange = ByteRange.parse(RangeHeaders.getContentRangeHeader(responseHeaders));
      // Without a Content-Range header the response is taken to start at 0. For example, requested
      // position 5000 with a Content-Range starting at 4096 gives a skip of 904 bytes to discard.
      long responseStart = ownerRange == null ? 0 : ownerRange.start;
      long requestedPosition = ((DataSpec) transientRangeRequest.original).position;
      long skip = responseStart > requestedPosition ? -1 : requestedPosition - responseStart;
      if (skip < 0) {
        throw new IOException("bounded probe response starts after requested position");
      }
      if (skip > 0) {
        int ownerIndex = config.ownerId;
        ErrorLog.trace();
        byte[] skipBuffer = new byte[16384];
        // Zero-byte reads just loop; only an end of stream before the skip is used up is an error.
        while (skip > 0) {
          cancellation.throwIfCanceled();
          int skipped = dataSource.read(skipBuffer, 0, (int) Math.min(skipBuffer.length, skip));
          if (skipped == -1) {
            throw new IOException("bounded probe response ended before requested position");
          }
          if (skipped > 0) {
            skip -= skipped;
          }
        }
      }
    }
    int expectedBytes = limit;
    // For a direct request the target is the limit, cut to the spec length when known: limit 65536
    // and length 1000 give 1000. A bounded probe uses the length from its range request instead.
    if (transientRangeRequest == null) {
      long sourceLength = specToOpen.length;
      if (sourceLength != -1) {
        expectedBytes = (int) Math.max(0, Math.min(limit, sourceLength));
      }
    } else {
      expectedBytes = (int) transientRangeRequest.length;
    }
    timings.readStart = System.nanoTime();
    // Initial capacity is capped at 64 KiB and the read chunk at 16 KiB; a chunk is at least one
    // byte even when nothing is expected.
    var buffer = new ByteArrayOutputStream(Math.min(Math.max(0, expectedBytes), 64 * 1024));
    int readSize = Math.min(Math.max(1, expectedBytes), 16384);
    byte[] readBuffer = new byte[readSize];
    boolean bodyEnded = false;
    // The loop stops at the target or at end of body, and bodyEnded records which; bufferedBytes
    // never passes the timer's target.
    while (buffer.size() < expectedBytes) {
      cancellation.throwIfCanceled();
      int requestedBytes = Math.min(readSize, expectedBytes - buffer.size());
      int readBytes = dataSource.read(readBuffer, 0, requestedBytes);
      if (readBytes == -1) {
        bodyEnded = true;
        break;
      }
      if (readBytes > 0) {
        buffer.write(readBuffer, 0, readBytes);
        if (readBytes > 0) {
          timings.bufferedBytes = Math.min(timings.minimumBytes, timings.bufferedBytes + readBytes);
        }
      }
    }
    byte[] payload = buffer.toByteArray();
    timings.readMillis = PhaseTimer.elapsedMillisSince(timings.readStart);
    timings.readStart = -1;
    long contentLengthToStore = contentLength;
    if (transientRangeRequest != null) {
      int payloadLength = payload.length;
      DataSpec original = (DataSpec) transientRangeRequest.original;
      ByteRange payloadRange = ByteRange.parse(RangeHeaders.getContentRangeHeader(responseHeaders));
      // The range is exact only when the server's Content-Range starts at the requested position
      // and spans exactly the bytes read.
      boolean exactRange = payloadRange != null
        && payloadRange.start == original.position
        && payloadRange.end >= payloadRange.start
        && payloadRange.end - payloadRange.start + 1 == payloadLength;
      long totalLength = original.length;
      long rangeStart = original.position;
      boolean complete;
      // With an unknown original length, the total comes from Content-Range: total 10000, position
      // 8000 and 2000 bytes read give totalLength 2000 and complete true.
      if (totalLength == -1) {
        if (exactRange && payloadRange.total != -1) {
          totalLength = Math.max(0, payloadRange.total - rangeStart);
          complete = rangeStart + payloadLength >= payloadRange.total;
        } else {
          totalLength = bodyEnded ? payloadLength : -1;
          complete = bodyEnded;
        }
      } else {
        complete = payloadLength >= totalLength;
      }
      // A non-exact response that reached end of body falls back to the original length, or to the
      // bytes read if that length is unknown.
      if (!exactRange && bodyEnded) {
        totalLength = original.length;
        if (totalLength == -1) {
          totalLength = payloadLength;
        }
      }
      // In this case the source is closed and a bounded continuation is returned; it reopens the
      // source later only when the range was exact but not complete.
      if (exactRange || complete) {
        dataSource.close();
        cancellation.throwIfCanceled();
        int responseOwnerIndex = config.ownerId;
        timings.waitDuration();
        timings.readDuration();
        timings.isComplete();
        elapsedMillis(startedNanos);
        ErrorLog.trace();
        return new AttemptResult(this, new FetchContinuation(this, payload, totalLength, true, exactRange && !complete, selectedUri, responseHeaders), new IOException("unused"), false, elapsedMillis(startedNanos), timings.bufferedBytes, timings.waitDuration(), timings.readDuration(), timings.isComplete());
      }
      int probeOwnerIndex = config.ownerId;
      ErrorLog.trace();
      // Otherwise the source stays open and the result is treated as unbounded. Its stored length
      // is the spec length, or the opened length minus the spec position when the spec length is
      // unknown.
      contentLengthToStore = specToOpen.length;
      if (contentLengthToStore == -1) {
        contentLengthToStore = contentLength == -1 ? -1 : Math.max(0, contentLength - specToOpen.position);
      }
    }
    int directOwnerIndex = config.ownerId;
    timings.waitDuration();
    timings.readDuration();
    timings.isComplete();
    elapsedMillis(startedNanos);
    ErrorLog.trace();
    return new AttemptResult(this, new FetchContinuation(this, payload, contentLengthToStore, false, false, selectedUri, responseHeaders), new IOException("unused"), false, elapsedMillis(startedNanos), timings.bufferedBytes, timings.waitDuration(), timings.readDuration(), timings.isComplete());
  }

  public void releaseBudget() {
    // The compare-and-set lets only one caller through, so close and the cancel path in open
    // cannot both release.
    if (opened.compareAndSet(true, false)) {
      O2.l_2 currentLease = lease;
      RequestLimiter leaseLimiter = (RequestLimiter) currentLease.d;
      synchronized (leaseLimiter) {
        // The lease is marked released under the limiter's monitor, the same one handOverBudget
        // locks, so a handover and a release cannot interleave.
        if (!currentLease.b) {
          currentLease.b = true;
          boolean leaseBounded = currentLease.a;
          O2.l_2 transferred;
          // An unbounded lease that took over a still held bounded lease swaps slots with it.
          if (!leaseBounded && (transferred = (O2.l_2) currentLease.c) != null && !transferred.b) {
            transferred.a = false;
            ((Semaphore) leaseLimiter.bounded).release();
          } else {
            ((Semaphore) (leaseBounded ? leaseLimiter.bounded : leaseLimiter.unbounded)).release();
          }
          ((Semaphore) leaseLimiter.global).release();
        }
      }
      int ownerIndex = config.ownerId;
      semaphore.availablePermits();
      limiter.permits();
      ErrorLog.trace();
    }
  }

  public AttemptResult load() {
    long startedNanos = System.nanoTime();
    RequestRegistration currentCancellation = cancellation;
    Thread runner = Thread.currentThread();
    // Binding fails fast if the registration was already removed or another thread already runs
    // this fetcher.
    synchronized (currentCancellation.lock) {
      if (!currentCancellation.registered) {
        throw new IllegalStateException("Cannot bind an unregistered cancellation entry");
      }
      if (currentCancellation.boundRunner != null) {
        throw new IllegalStateException("Cancellation entry already has a bound runner");
      }
      currentCancellation.boundRunner = runner;
    }
    currentCancellation.currentReason();
    String runnerDescription = "runnerObject=" + System.identityHashCode(runner);
    CancelScope.logRegistration(currentCancellation, runnerDescription);
    // A cancel that arrived before the binding is applied to the call again now that a runner is
    // bound.
    String canceledBeforeRun = currentCancellation.currentReason();
    if (canceledBeforeRun != null) {
      currentCancellation.cancelCall(canceledBeforeRun, "runner-bind-after-cancel");
    }
    int ownerIndex = config.ownerId;
    semaphore.availablePermits();
    limiter.permits();
    ErrorLog.trace();
    boolean closeAttemptBudget = true;
    boolean clearInterrupt = false;
    try {
      currentCancellation.throwIfCanceled();
      open();
      int openedOwnerIndex = config.ownerId;
      semaphore.availablePermits();
      limiter.permits();
      elapsedMillis(startedNanos);
      ErrorLog.trace();
      var response = readResponse(startedNanos);
      // On success the budget and the open source pass to the returned continuation, so the
      // finally block must not close them.
      closeAttemptBudget = false;
      return response;
    } catch (IOException e) {
      IOException failure = e;
      String cancellationReason = currentCancellation.currentReason();
      // 8 is the failure kind of an attempt whose registration was canceled
      int kind = cancellationReason != null ? 8 : RequestRacer.classifyFailure(failure);
      boolean retryable = RequestRacer.isRetryable(kind);
      int failureOwnerIndex = config.ownerId;
      elapsedMillis(startedNanos);
      ErrorLog.trace();
      return new AttemptResult(this, null, failure, retryable, elapsedMillis(startedNanos), timings.bufferedBytes, timings.waitDuration(), timings.readDuration(), false);
    } catch (InterruptedException e) {
      // The interrupt flag is restored only in the finally block, after unbinding and closing.
      clearInterrupt = true;
      IOException failure = new InterruptedIOException("custom node candidate interrupted");
      failure.initCause(e);
      int interruptedOwnerIndex = config.ownerId;
      ErrorLog.trace();
      return new AttemptResult(this, null, failure, false, elapsedMillis(startedNanos), timings.bufferedBytes, timings.waitDuration(), timings.readDuration(), false);
    } catch (RuntimeException e) {
      // Unexpected runtime errors are wrapped as non-retryable failures instead of being
      // propagated.
      IOException failure = new IOException("custom node candidate failed", e);
      int runtimeOwnerIndex = config.ownerId;
      ErrorLog.trace();
      return new AttemptResult(this, null, failure, false, elapsedMillis(startedNanos), timings.bufferedBytes, timings.waitDuration(), timings.readDuration(), false);
    } finally {
      // Unbinding runs on every path, so the registration no longer names this thread once load
      // returns.
      currentCancellation.unbind();
      if (closeAttemptBudget) {
        closeQuietly();
      }
      if (clearInterrupt) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
