/*
 * Races one ranged media request across several discovered nodes in parallel and returns the first
 * attempt that produces a FetchContinuation. If there are no candidates, or every attempt failed
 * fatally, it falls back to a single request through rescueNode. race chooses candidates under the
 * instance lock from per-node statistics written by the synchronized recordResult. It then submits
 * one ResourceFetcher per candidate to the shared cached thread pool through a completion service
 * and consumes results in completion order. Once there is a winner or no attempts remain, all
 * attempts are reported asynchronously to the ResultSink and the rest are cancelled.
 * classifyFailure maps an exception's cause chain to kinds 1–9, which isRetryable and RaceEntry
 * use.
 */
package app.fetch;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource.HttpDataSourceException;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;
import app.foreground.RequestLimiter;
import app.foreground.DispatchTask3;
import app.foreground.DispatchTask4;
import app.log.ErrorLog;
import app.pip.PipStateRunnable;
import app.tracking.ResultSink;
import app.util.FieldComparator;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

public final class RequestRacer {
  public static final ExecutorService executor =
      Executors.newCachedThreadPool(new FutureTickCounter(0));
  public static final AtomicInteger requestCounter = new AtomicInteger();

  /**
   * Creates one FetchConfig per discovery node, with the list index as ownerId. rescueNode gets
   * ownerId -1 and no base URL, so recordResult ignores it.
   */
  public RequestRacer(
      final DiscoveryOwner discovery, final int callTimeoutMs, final O2.l_2 factory) {
    this.connectionPool = new BandwidthEstimator();
    BandwidthEstimator.instanceCounter.incrementAndGet();
    this.started = new AtomicBoolean();
    this.nodes = new ArrayList<>();
    final ArrayList<?> owners = (ArrayList<?>) discovery.nodes;
    for (int index = 0; index < owners.size(); index++) {
      this.nodes.add(new FetchConfig(index, (String) owners.get(index), callTimeoutMs));
    }
    this.rescueNode = new FetchConfig(-1, null, callTimeoutMs);
    final int globalMax = discovery.maxConcurrent;
    this.maxConcurrent = globalMax;
    // Rescue needs the discovery flag, a global limit of at least 4, and more than one node; only
    // then is the limiter's second argument 3 instead of 0.
    final boolean rescueEligible =
        discovery.rescueEnabled
            && globalMax >= 4
            && owners.size() > 1;
    this.rescueEnabled = rescueEligible;
    this.limiter =
        new RequestLimiter(
            globalMax,
            rescueEligible ? 3 : 0);
    // The limiter's semaphore; in-flight work is estimated later as maxConcurrent minus its
    // available permits.
    this.permits = (Semaphore) this.limiter.permits;
    // Clamped to 1..nodes.size(): asking for 5 racers with 3 nodes gives 3, and an empty node list
    // still gives 1.
    this.maxRacers = Math.max(1, Math.min(discovery.maxRacers, this.nodes.size()));
    this.readTimeout = discovery.readTimeout;
    // The call timeout never drops below 20000 ms: 5000 becomes 20000, while 30000 stays.
    this.callTimeout = Math.max(1, Math.max(callTimeoutMs, 20000));
    this.factory = factory;
    this.nodes.size();
    ErrorLog.check();
  }

  /**
   * Whether a failure of this kind (classifyFailure) belongs to the node rather than to the
   * request: another node, or a retry, may still succeed. An HTTP status other than 408, 429 and
   * 5xx (2) and a cancelled attempt (8) are not.
   */
  public static boolean isRetryable(final int kind) {
    return kind != 2 && kind != 8;
  }

  /**
   * Walks the cause chain from the exception itself and returns the first instance of targetType,
   * or null if none is found.
   */
  public static Throwable findCause(final IOException exception, final Class<?> targetType) {
    Throwable current = exception;
    while (current != null) {
      if (targetType.isInstance(current)) {
        return (Throwable) targetType.cast(current);
      }
      current = current.getCause();
    }
    return null;
  }

  /**
   * The order of the checks decides ties when the chain holds several causes. A response code wins
   * over everything else.
   */
  public static int classifyFailure(final IOException exception) {
    final InvalidResponseCodeException responseCodeException = (InvalidResponseCodeException) findCause(exception, InvalidResponseCodeException.class);
    if (responseCodeException != null) {
      // 408, 429 and 5xx responses map to 1, any other status to 2.
      final int statusCode = responseCodeException.responseCode;
      if (statusCode != 408 && statusCode != 429 && statusCode < 500) {
        return 2;
      }
      return 1;
    }
    // Timeouts are checked before isCanceled because SocketTimeoutException extends
    // InterruptedIOException and would otherwise be classified as cancelled (8).
    if (findCause(exception, SocketTimeoutException.class) != null
        || messageChain(exception).contains("timeout")) {
      return 3;
    }
    if (findCause(exception, UnknownHostException.class) != null) {
      return 4;
    }
    if (findCause(exception, ConnectException.class) != null
        || findCause(exception, NoRouteToHostException.class) != null) {
      return 5;
    }
    if (findCause(exception, SSLException.class) != null) {
      return 6;
    }
    if (isCanceled(exception)) {
      return 8;
    }
    final HttpDataSourceException dataSourceException = (HttpDataSourceException) findCause(exception, HttpDataSourceException.class);
    // Only an HttpDataSourceException of type 1 maps to 7; everything unmatched is 9.
    if (dataSourceException != null && dataSourceException.type == 1) {
      return 7;
    }
    return 9;
  }

  /**
   * Returns null when there is no factory or no range request can be built from the spec and
   * timeout; otherwise it asks the factory for a sink keyed by the id and URI.
   */
  public static ResultSink openExchange(
      final O2.l_2 factory, final DataSpec dataSpec, final int nodeId, final int timeoutMs) {
    if (factory == null) {
      return null;
    }
    if (RangeHeaders.buildRangeRequest(dataSpec, timeoutMs) == null) {
      ErrorLog.check();
      return null;
    }
    return factory.e(nodeId, dataSpec.uri);
  }

  /**
   * Synchronized so that the node statistics read by race's selection block stay consistent. The
   * rescue node (ownerId < 0) is never recorded.
   */
  public final synchronized void recordResult(final AttemptResult attemptResult, final boolean isWinner) {
    final FetchConfig nodeConfig = attemptResult.fetcher.config;
    if (nodeConfig.ownerId < 0) {
      return;
    }
    // Every recorded attempt, failed or not, stamps its node with the next value of an increasing
    // counter.
    nodeConfig.maxConcurrency = ++ticketCounter;
    final FetchContinuation continuation = attemptResult.continuation;
    if (continuation == null) {
      return;
    }
    // Only successful attempts feed the latency average; bufferSize counts those successes.
    final long duration = Math.max(0L, attemptResult.latencyMillis);
    final int priorSuccesses = nodeConfig.bufferSize;
    // Exponentially weighted average, new samples weighted 0.3.
    nodeConfig.bandwidthLimit =
        priorSuccesses == 0
            ? duration
            : nodeConfig.bandwidthLimit * 0.7d + duration * 0.3d;
    nodeConfig.bufferSize = priorSuccesses + 1;
    // retryCount counts how many races this node has won.
    if (isWinner) {
      nodeConfig.retryCount++;
    }
  }

  /**
   * Any InterruptedIOException in the chain counts as a cancellation, and so does any of the
   * listed phrases in the lower-cased messages.
   */
  public static boolean isCanceled(final IOException exception) {
    if (findCause(exception, InterruptedIOException.class) != null) {
      return true;
    }
    final String message = messageChain(exception);
    return message.contains("cancel")
        || message.contains("closed")
        || message.contains("interrupted")
        || message.contains("stream reset")
        || message.contains("stream was reset")
        || message.contains("broken pipe");
  }

  /**
   * Joins every non-null message in the cause chain, lower-cased with Locale.US so that substring
   * checks do not depend on the device locale, with one line per message.
   */
  public static String messageChain(final IOException exception) {
    final StringBuilder builder = new StringBuilder();
    for (Throwable current = exception; current != null; current = current.getCause()) {
      final String message = current.getMessage();
      if (message != null) {
        builder
            .append(message.toLowerCase(Locale.US))
            .append('\n');
      }
    }
    return builder.toString();
  }

  /**
   * Pairs each future with the fetcher at the same index, so both lists must be in submission
   * order. Delivery runs on the executor so that race does not wait for it.
   */
  public final void reportAttempts(
      final ResultSink resultSink,
      final ArrayList<ResourceFetcher> fetchers,
      final ArrayList<Future<AttemptResult>> futures) {
    if (resultSink == null) {
      return;
    }
    final ArrayList<RaceEntry> results = new ArrayList<>();
    for (int index = 0; index < futures.size(); index++) {
      final FetchConfig owner = fetchers.get(index).config;
      results.add(
          new RaceEntry(
              owner.ownerId,
              owner.baseUrl != null ? owner.baseUrl : "",
              futures.get(index)));
    }
    executor.execute(new DispatchTask3(resultSink, results, callTimeout));
  }

  /**
   * Every attempt except the winner gets a DispatchTask4 with code 7 on the executor. Futures are
   * matched to fetchers by index.
   */
  public final void cancelExcept(
      final ArrayList<ResourceFetcher> fetchers,
      final ArrayList<Future<AttemptResult>> futures,
      final ResourceFetcher winner) {
    for (int index = 0; index < fetchers.size(); index++) {
      final ResourceFetcher fetcher = fetchers.get(index);
      if (fetcher == winner) {
        continue;
      }
      final Future<AttemptResult> future = futures.get(index);
      final int node = fetcher.requestIndex;
      final int candidateOwner = fetcher.config.ownerId;
      final int winnerOwner = winner.config.ownerId;
      ErrorLog.check();
      executor.execute(new DispatchTask4(this, fetcher, future, 7));
    }
  }

  /**
   * Three passes: every fetcher gets the interrupting cancel before any gets the plain cancel.
   * Only then is a PipStateRunnable queued per fetcher with its future. Null entries are skipped
   * in each pass.
   */
  public final void cancelOthers(
      final ArrayList<ResourceFetcher> fetchers,
      final ArrayList<Future<AttemptResult>> futures,
      final String reason) {
    for (int index = 0; index < fetchers.size(); index++) {
      final ResourceFetcher fetcher = fetchers.get(index);
      if (fetcher == null) {
        continue;
      }
      final int node = fetcher.requestIndex;
      final int owner = fetcher.config.ownerId;
      ErrorLog.check();
      fetcher.cancellation.cancelInterrupting(reason);
    }
    for (int index = 0; index < fetchers.size(); index++) {
      final ResourceFetcher fetcher = fetchers.get(index);
      if (fetcher != null) {
        fetcher.cancellation.cancel(reason);
      }
    }
    for (int index = 0; index < fetchers.size(); index++) {
      final ResourceFetcher fetcher = fetchers.get(index);
      if (fetcher != null) {
        final Future<AttemptResult> future = futures.get(index);
        executor.execute(new PipStateRunnable(this, fetcher, future, reason));
      }
    }
  }

  public final FetchContinuation race(
      final DataSpec dataSpec,
      final Map<String, String> headers,
      final String pathSegment,
      final int sliceOrdinal,
      final CancelScope taskScope,
      final int contentType,
      final boolean includeRescue) throws IOException {
    final int requestId;
    // A task cancelled before the race starts fails here, before any id is taken or any request is
    // sent.
    taskScope.throwIfCanceled();
    requestId = requestCounter.incrementAndGet();
    ResultSink requestTracker;
    // Rescue races never open a result sink, so their attempts are not reported.
    if (includeRescue) {
      requestTracker = null;
    } else {
      requestTracker = openExchange(factory, dataSpec, contentType, readTimeout);
    }
    final ArrayList<FetchConfig> candidates;
    // The lock keeps node statistics from changing under recordResult while candidates are ranked.
    synchronized (this) {
      final ArrayList<FetchConfig> candidateNodes = new ArrayList<>();
      for (final FetchConfig node : nodes) {
        // The node whose ownerId equals sliceOrdinal is left out of the race.
        if (node.ownerId != sliceOrdinal) {
          candidateNodes.add(node);
        }
      }
      // With more candidates than maxRacers, up to maxRacers-1 (at least 1) nodes with past
      // successes are ranked and taken first, and the rest are filled from the remaining nodes in
      // a second order. With maxRacers 3 and 5 candidates, 2 proven nodes are taken plus 1 other.
      // With maxRacers 1, a proven node can take the only slot.
      if (candidateNodes.size() > maxRacers) {
        final ArrayList<FetchConfig> preferred = new ArrayList<>();
        for (final FetchConfig node : candidateNodes) {
          if (node.bufferSize > 0) {
            preferred.add(node);
          }
        }
        preferred.sort(
            Comparator.comparingDouble(new FieldToDouble())
                .thenComparing(new FieldComparator(6)));
        final ArrayList<FetchConfig> selected = new ArrayList<>();
        final int selectionLimit = Math.max(1, maxRacers - 1);
        for (final FetchConfig node : preferred) {
          if (selected.size() >= selectionLimit) {
            break;
          }
          selected.add(node);
        }
        candidateNodes.removeAll(selected);
        candidateNodes.sort(
            Comparator.comparingInt(new IntFieldExtractor(0))
                .thenComparingInt(new IntFieldExtractor(1)));
        for (final FetchConfig node : candidateNodes) {
          if (selected.size() >= maxRacers) {
            break;
          }
          selected.add(node);
        }
        candidates = selected;
      } else {
        candidates = candidateNodes;
      }
    }
    ErrorLog.logRequest(dataSpec);
    final StringBuilder nodeIds = new StringBuilder();
    for (final FetchConfig candidate : candidates) {
      if (nodeIds.length() > 0) {
        nodeIds.append(',');
      }
      nodeIds.append(candidate.ownerId);
    }
    Math.max(0, maxConcurrent - permits.availablePermits());
    limiter.pruneIdle();
    ErrorLog.check();
    // With no candidate, a rescue race fails outright. Otherwise an empty report is delivered and
    // the request goes straight to the rescue node.
    if (candidates.isEmpty()) {
      if (includeRescue) {
        throw new IOException("no alternate rescue node");
      }
      if (requestTracker != null) {
        requestTracker.deliver(Collections.emptyList());
      }
      return sendSingle(requestId, dataSpec, headers, pathSegment, taskScope);
    }
    final ExecutorCompletionService<AttemptResult> completionService =
        new ExecutorCompletionService<>(executor);
    final ArrayList<ResourceFetcher> fetchers = new ArrayList<>();
    final ArrayList<Future<AttemptResult>> futures = new ArrayList<>();
    // Fetchers and futures are filled in the same order, which reportAttempts, cancelExcept and
    // cancelOthers rely on.
    for (final FetchConfig candidate : candidates) {
      final ResourceFetcher fetcher =
          new ResourceFetcher(
              requestId,
              candidate,
              dataSpec,
              headers,
              pathSegment,
              limiter,
              includeRescue,
              readTimeout,
              taskScope);
      fetchers.add(fetcher);
      futures.add(completionService.submit((Callable<AttemptResult>) fetcher::load));
    }
    IOException primaryError = null;
    IOException rescueError = null;
    try {
      // Takes exactly one completed result per submitted attempt, in the order they finish.
      for (int attempt = 0; attempt < futures.size(); attempt++) {
        AttemptResult attemptResult;
        try {
          attemptResult = (AttemptResult) completionService.take().get();
        } catch (InterruptedException exception) {
          // Restores the interrupt flag before turning the interrupt into an IOException, which
          // the outer catch then handles by reporting and cancelling everything.
          Thread.currentThread().interrupt();
          throw new InterruptedIOException("custom node race interrupted");
        } catch (CancellationException ignored) {
          continue;
        } catch (ExecutionException exception) {
          final Throwable cause = exception.getCause();
          // Crashed attempts overwrite primaryError, so the last one is kept; a cause that is not
          // an IOException is wrapped.
          if (cause instanceof IOException) {
            primaryError = (IOException) cause;
            continue;
          }
          primaryError = new IOException(cause);
          continue;
        }
        if (attemptResult.continuation != null) {
          // Checked again so that a task cancelled while waiting does not return data; the
          // resulting exception cancels all attempts, the winner included.
          taskScope.throwIfCanceled();
          recordResult(attemptResult, true);
          reportAttempts(requestTracker, fetchers, futures);
          cancelExcept(fetchers, futures, attemptResult.fetcher);
          dataSpec.uri.toString();
          final int winnerNode = attemptResult.fetcher.config.ownerId;
          final int cachedBytes = attemptResult.continuation.cachedBytes.length;
          fetchers.size();
          ErrorLog.check();
          return attemptResult.continuation;
        }
        recordResult(attemptResult, false);
        // Fatal failures only update primaryError; the first non-fatal failure is kept separately
        // in rescueError.
        if (attemptResult.fatal) {
          primaryError = attemptResult.error;
          continue;
        }
        if (rescueError == null) {
          rescueError = attemptResult.error;
        }
      }
    } catch (IOException exception) {
      reportAttempts(requestTracker, fetchers, futures);
      cancelOthers(fetchers, futures, "race-error");
      throw exception;
    }
    reportAttempts(requestTracker, fetchers, futures);
    cancelOthers(fetchers, futures, "race-complete-no-winner");
    // A non-fatal failure is rethrown instead of falling back, so the single rescue request runs
    // only when every failure was fatal, crashed or cancelled.
    if (rescueError != null) {
      throw rescueError;
    }
    if (includeRescue) {
      throw primaryError != null ? primaryError : new IOException("all rescue nodes failed");
    }
    taskScope.throwIfCanceled();
    dataSpec.uri.toString();
    candidates.size();
    ErrorLog.check();
    return sendSingle(requestId, dataSpec, headers, pathSegment, taskScope);
  }

  /**
   * Runs one attempt on the caller's thread through rescueNode; race passes its requestId as the
   * first argument.
   */
  public final FetchContinuation sendSingle(
      final int contentType,
      final DataSpec dataSpec,
      final Map<String, String> headers,
      final String operationType,
      final CancelScope responseClient) throws IOException {
    responseClient.throwIfCanceled();
    int inFlight = maxConcurrent - permits.availablePermits();
    Math.max(0, inFlight);
    limiter.pruneIdle();
    ErrorLog.check();
    final AttemptResult attemptResult;
    attemptResult =
        new ResourceFetcher(
                contentType,
                rescueNode,
                dataSpec,
                headers,
                operationType,
                limiter,
                false,
                readTimeout,
                responseClient)
            .load();
    final FetchContinuation continuation = attemptResult.continuation;
    // With no continuation, the attempt's own error is thrown.
    if (continuation == null) {
      ErrorLog.check();
      throw attemptResult.error;
    }
    final int rescuedBytes = continuation.cachedBytes.length;
    ErrorLog.check();
    return continuation;
  }

  public final RequestLimiter limiter;
  public final int maxConcurrent;
  public final int maxRacers;
  public final int readTimeout;
  public final int callTimeout;
  public final FetchConfig rescueNode;
  public final ArrayList<FetchConfig> nodes;
  public final Semaphore permits;
  public final boolean rescueEnabled;
  public final AtomicBoolean started;
  public final O2.l_2 factory;
  public final BandwidthEstimator connectionPool;
  /**
   * Only read and written inside the synchronized recordResult.
   */
  public int ticketCounter;
}
