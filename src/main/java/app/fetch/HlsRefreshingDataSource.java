/*
 * Serves HLS playlists and segments through a replaceable DataSource delegate, and recovers from
 * failed opens and reads by resolving the stream URL again and reopening, with a failed segment
 * first remapped to its counterpart in a freshly fetched playlist. open and read send failures
 * through shouldRetry, then openOrInvalidate and openWithRemap, then openDelegate; retries that
 * fail with selected HTTP statuses add URIs to blocklists held in the shared refreshState, which
 * is accessed under its own lock. openDelegate takes a prefetched download from prefetchCache or
 * builds a network delegate, and starts capturing the body when the response looks like a
 * playlist. flushPlaylistCache parses that capture into refreshState and updates the prefetch
 * window, either at end of stream or when the delegate is replaced or closed. Per-open fields are
 * reset by open, openDelegate and close.
 */
package app.fetch;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;
import androidx.media3.datasource.HttpDataSource.RequestProperties;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import app.foreground.AudioProcessorChain;
import app.playlist.HlsPlaylist;
import app.log.ErrorLog;
import app.resolve.ResolvedStream;
import app.task.TaskCallback;

import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import okhttp3.Call;

public final class HlsRefreshingDataSource implements DataSource {

    /**
     * Playlist size cap in bytes (4 MiB). fetchPlaylistText fails when a body exceeds it. read
     * uses the same figure for its capture buffer, but only stops capturing and keeps the stream
     * going.
     */
    private static final int RC_PLAYLIST_MAX_BYTES = 4194304;
    /**
     * First delivered-byte threshold that updateMilestone logs. Later thresholds are 4 MiB, then
     * 16 MiB, then each further 16 MiB.
     */
    private static final long MILESTONE_FIRST_BYTES = 1048576L;

    public final Uri initialUri;
    public final StreamSourceResolver requestConfig;
    public final RequestRacer cacheListener;
    public final SegmentPrefetcher prefetchCache;
    /**
     * Playback headers passed to refreshPlayback and config.resolve when the URL is resolved
     * again. They are copied in the constructor, so later edits to the caller's map do not reach
     * them.
     */
    public final HashMap initialHeaders;
    public final HlsPlaylistParser refreshState;
    public final SegmentBufferMonitor eventLogger;
    public final DiagnosticsLogger logger;
    public final boolean forceHls;
    public final String userAgent;
    /**
     * Every listener ever added is kept here, so openDelegate can attach all of them to each new
     * delegate it builds.
     */
    public final ArrayList transferListeners = new ArrayList();

    /**
     * Source that all reads go to. It is null before the first open and after close, and read then
     * returns -1.
     */
    public DataSource delegate;
    public Uri resolvedUri;
    /**
     * Set together with refreshedResource only after a successful retry that remapped a known
     * segment, and null otherwise. shouldRetry uses the pair to refuse to remap the same remapped
     * URI a second time.
     */
    public Uri refreshedUri;
    public CachedSegment refreshedResource;
    /**
     * Headers of the most recently opened delegate. openDelegate replaces them with a copy of the
     * retry headers, so later retries and prefetch-window updates reuse the refreshed ones.
     */
    public HashMap requestHeaders;
    public DataSpec dataSpec;
    public boolean loggingEnabled;
    public boolean milestoneLogged;
    public boolean prefetchActive;
    public long milestoneBytes;
    /**
     * Duration reported to the connection pool together with a length. It comes from the segment's
     * CachedSegment, or is unset when the URI is unknown.
     */
    public long resourceDurationUs;
    public long openedLength;
    public long bytesDelivered;
    /**
     * Incremented once per URL resolution by resolvePlaylistUrl and reset only in open. Retries
     * made during read therefore count against the same limit of two that shouldRetry enforces for
     * that open.
     */
    public int refreshAttempts;
    public Uri openedUri;
    /**
     * Capture of the current response body while it is treated as a playlist. It is null when
     * nothing is being captured, or after the capture overflowed.
     */
    public ByteArrayOutputStream playlistBuffer;
    public Uri playlistUri;
    public boolean playlistOverflowed;

    public HlsRefreshingDataSource(
            Uri initialUri,
            StreamSourceResolver requestConfig,
            RequestRacer cacheListener,
            SegmentPrefetcher prefetchCache,
            HashMap initialHeaders,
            HlsPlaylistParser refreshState,
            String userAgent,
            boolean forceHls,
            DiagnosticsLogger logger,
            SegmentBufferMonitor eventLogger) {

        // -1 means the length is unknown until openDelegate stores the value returned by the
        // delegate.
        this.milestoneBytes = MILESTONE_FIRST_BYTES;
        this.openedLength = -1L;

        this.initialUri = initialUri;
        this.requestConfig = requestConfig;
        this.cacheListener = cacheListener;
        this.prefetchCache = prefetchCache;
        this.initialHeaders = new HashMap(initialHeaders);
        this.refreshState = refreshState;
        // resolvedUri starts out equal to initialUri. Until a refresh happens,
        // isOriginalOrResolved therefore matches only the initial URI.
        this.resolvedUri = initialUri;
        this.requestHeaders = new HashMap(initialHeaders);
        this.logger = logger;
        this.eventLogger = eventLogger;
        this.userAgent = userAgent;
        this.forceHls = forceHls;
        System.identityHashCode(this);
        uriHash(initialUri);
        ErrorLog.trace();
    }

    /**
     * String hashCode of the URI text. It identifies URIs in trace and log output without printing
     * them, and two URIs with the same text give the same value.
     */
    public static int uriHash(Uri uri) {
        return uri.toString().hashCode();
    }

    @Override
    public void addTransferListener(TransferListener pipStateRunnable) {

        // The listener is stored before it is forwarded, so delegates created later by
        // openDelegate receive it as well as the current one.
        transferListeners.add(pipStateRunnable);

        DataSource current = delegate;

        if (current != null) {
            current.addTransferListener(pipStateRunnable);
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Clears the retry bookkeeping from the previous open, which gives this open a fresh
        // allowance of two refreshes in shouldRetry.
        refreshAttempts = 0;
        refreshedResource = null;
        refreshedUri = null;
        System.identityHashCode(this);
        ErrorLog.mark(dataSpec);
        ErrorLog.trace();

        try {
            // First attempt, using the headers of the last successful open; any IOException goes
            // to shouldRetry.
            return openDelegate(dataSpec, requestHeaders);
        } catch (IOException openError) {
            if (!shouldRetry(dataSpec, openError)) {
                System.identityHashCode(this);
                ErrorLog.trace();
                throw openError;
            }
        }

        System.identityHashCode(this);
        ErrorLog.trace();
        // The returned triple holds the retry URI in first and its headers in second. third holds
        // the original CachedSegment when a segment was remapped, and is null when only the
        // playlist URL was resolved again.
        AudioProcessorChain retry = openOrInvalidate(dataSpec);
        Uri retryUri = (Uri) retry.first;
        DataSpec retrySpec = dataSpec.withUri(retryUri);

        try {
            long openLength = openDelegate(retrySpec, (HashMap) retry.second);
            refreshedResource = (CachedSegment) retry.third;
            // refreshedUri is kept only when a segment was remapped, so shouldRetry can recognise
            // a later failure on that same URI.
            refreshedUri = refreshedResource != null ? retryUri : null;
            return openLength;
        } catch (IOException retryError) {
            if (retryError instanceof InvalidResponseCodeException) {
                int statusCode = ((InvalidResponseCodeException) retryError).responseCode;
                // The retried request failed with 400 or a status that isHttpErrorCode accepts:
                // the resource and the remapped URI are blocklisted, so later retries skip them.
                // Any other error is rethrown without blocklisting.
                if (statusCode == 400 || isHttpErrorCode(statusCode)) {
                    invalidateResource(dataSpec, retry);
                }
            }
            throw retryError;
        }
    }

    @Override
    public int read(byte[] data, int offset, int readLength) throws IOException {
        DataSource current = delegate;
        if (current == null) {
            return -1;
        }

        int bytesRead;

        try {
            // Reads of a prefetch-tracked segment go through eventLogger's buffer-space wait
            // first, using the bytes delivered so far.
            if (prefetchActive) {
                eventLogger.waitForBufferSpace("refreshing-hls-aware", System.identityHashCode(this), bytesDelivered);
            }
            bytesRead = current.read(data, offset, readLength);
            if (bytesRead > 0) {
                bytesDelivered += bytesRead;
                // Logs the first chunk only once per open, because openDelegate resets
                // milestoneLogged.
                if (loggingEnabled && !milestoneLogged) {
                    milestoneLogged = true;
                    logger.logRedacted(
                            "bytes=" + bytesRead
                                    + " deliveredBytes=" + bytesDelivered
                                    + " source=" + System.identityHashCode(this));
                }
                updateMilestone();
                ByteArrayOutputStream buffer = playlistBuffer;
                // Capture is abandoned rather than failing the read. For example, 4,194,000 bytes
                // captured plus a 500-byte chunk gives 4,194,500, which is above 4,194,304. The
                // buffer and URI are then dropped, so flushPlaylistCache parses nothing.
                if (buffer != null && !playlistOverflowed) {
                    if (buffer.size() + bytesRead > 4194304) {
                        buffer.size();
                        ErrorLog.trace();
                        playlistOverflowed = true;
                        playlistBuffer = null;
                        playlistUri = null;
                    } else {
                        buffer.write(data, offset, bytesRead);
                    }
                }
            } else if (bytesRead == -1) {
                // At end of stream of a whole-resource request (position 0, unbounded length) on a
                // prefetch-tracked segment, the byte count actually delivered is reported together
                // with the segment duration.
                RequestRacer connectionPool = cacheListener;
                if (connectionPool != null && prefetchActive) {
                    DataSpec spec = dataSpec;
                    if (spec != null && spec.position == 0L && spec.length == -1L) {
                        connectionPool.connectionPool.reportLength(bytesDelivered, resourceDurationUs);
                    }
                }
                // End of stream: the captured playlist is parsed now, instead of waiting for
                // close.
                flushPlaylistCache();
                if (loggingEnabled) {
                    logger.logRedacted("bytes=" + bytesDelivered + " source=" + System.identityHashCode(this));
                }
                System.identityHashCode(this);
                ErrorLog.trace();
            }
            return bytesRead;
        } catch (IOException readError) {
            DataSpec currentSpec = dataSpec;
            if (currentSpec != null) {
                Uri originalUri = currentSpec.uri;
                if (shouldRetry(currentSpec, readError)) {
                    AudioProcessorChain retry = openOrInvalidate(currentSpec);
                    Uri retryUri = (Uri) retry.first;
                    // Media bodies resume where delivery stopped, through subrange: 300,000 bytes
                    // delivered from position 0 reopens at position 300,000. Captured playlists,
                    // playlist-like URIs and forced-HLS original requests restart from the
                    // beginning, because a refreshed playlist can differ. The offset is relative
                    // to dataSpec, which openDelegate has already replaced with any earlier retry
                    // spec.
                    DataSpec retrySpec = playlistUri == null
                            && !isPlaylistUri(originalUri)
                            && (!forceHls || !isOriginalOrResolved(originalUri))
                            ? currentSpec.subrange(bytesDelivered).withUri(retryUri)
                            : currentSpec.withUri(retryUri);
                    System.identityHashCode(this);
                    ErrorLog.trace();
                    try {
                        openDelegate(retrySpec, (HashMap) retry.second);
                        refreshedResource = (CachedSegment) retry.third;
                        refreshedUri = refreshedResource != null ? retryUri : null;
                    } catch (IOException retryError) {
                        if (retryError instanceof InvalidResponseCodeException) {
                            int statusCode = ((InvalidResponseCodeException) retryError).responseCode;
                            if (statusCode == 400 || isHttpErrorCode(statusCode)) {
                                invalidateResource(currentSpec, retry);
                            }
                        }
                        throw retryError;
                    }
                    // Reads again from the new delegate. Each retry calls resolvePlaylistUrl, and
                    // shouldRetry stops at two refreshes, so the recursion stays shallow.
                    return read(data, offset, readLength);
                }
            }
            System.identityHashCode(this);
            ErrorLog.trace();
            throw readError;
        }
    }

    @Override
    public Uri getUri() {
        DataSource current = delegate;
        // The delegate's own URI is preferred. Without a delegate, for example after close, the
        // URI recorded by the last openDelegate is returned, because close does not clear
        // openedUri.
        Uri openedUri = current == null ? null : current.getUri();
        return openedUri == null ? this.openedUri : openedUri;
    }

    @Override
    public Map getResponseHeaders() {
        DataSource current = delegate;
        return current == null ? Collections.EMPTY_MAP : current.getResponseHeaders();
    }

    @Override
    public void close() {
        // These values are read before the reset below, so the log describes the open that is
        // ending.
        boolean wasLogging = loggingEnabled;
        long bytes = bytesDelivered;
        long sourceHash = System.identityHashCode(this);
        ErrorLog.trace();

        if (wasLogging) {
            logger.logRedacted("bytes=" + bytes + " refreshAttempts=" + refreshAttempts + " source=" + sourceHash);
        }

        // Parses whatever playlist text was captured before the delegate is released, even if the
        // body was not read to its end.
        flushPlaylistCache();
        DataSource current = delegate;
        delegate = null;
        prefetchActive = false;

        if (current != null) {
            System.identityHashCode(this);
            ErrorLog.trace();
        }

        if (current != null) {
            current.close();
        }

        dataSpec = null;
        bytesDelivered = 0L;
        loggingEnabled = false;
        milestoneLogged = false;
        milestoneBytes = MILESTONE_FIRST_BYTES;
        openedLength = -1L;
        prefetchActive = false;

    }

    /**
     * With a RequestRacer, requests go through CacheDataSource on its connection pool; without
     * one, an OkHttp source is built from a client configured with these headers. Either way, a
     * user-agent header overrides the default userAgent field.
     */
    public final DataSource createDelegate(Map requestHeaders) {
        RequestRacer connectionPool = cacheListener;
        DataSource delegate;

        if (connectionPool != null) {
            requestHeaders.size();
            ErrorLog.trace();
            String userAgent = findUserAgent(requestHeaders);
            delegate = new CacheDataSource(connectionPool, requestHeaders, userAgent, 1);
        } else {
            requestHeaders.size();
            ErrorLog.trace();
            String userAgent = findUserAgent(requestHeaders);
            OkHttpDataSource.Factory httpSource = HttpRequestHelper.createDataSource(
                    HttpRequestHelper.buildClient(HttpRequestHelper.DEFAULT_CLIENT, requestHeaders, userAgent),
                    requestHeaders,
                    userAgent);
            delegate = httpSource.createDataSource();
        }

        return delegate;
    }

    /**
     * If remapping or resolution fails, the failing request's resource is blocklisted before the
     * error is rethrown, so later shouldRetry calls refuse it.
     */
    public final AudioProcessorChain openOrInvalidate(DataSpec dataSpec) throws IOException {
        try {
            return openWithRemap(dataSpec);
        } catch (IOException remapError) {
            invalidateResource(dataSpec, null);
            throw remapError;
        }
    }

    public final AudioProcessorChain openWithRemap(DataSpec dataSpec) throws IOException {
        CachedSegment originalResource = refreshState.getSegment(dataSpec.uri);
        // URIs not known as segments, and the original or resolved playlist URI itself, only need
        // a fresh playlist URL; no segment is matched, so third is null.
        if (originalResource == null || isOriginalOrResolved(dataSpec.uri)) {
            ResolvedStream newest = resolvePlaylistUrl();
            Uri newestPlaylist = Uri.parse((String) newest.url);
            return new AudioProcessorChain(newestPlaylist, (HashMap) newest.headers, null, 27);
        }

        uriHash(originalResource.uri);
        uriHash(originalResource.playlistUri);
        ErrorLog.trace();
        ResolvedStream newest = resolvePlaylistUrl();
        Uri newestPlaylist = Uri.parse((String) newest.url);
        // Known segment: the fresh playlist is downloaded and parsed, so the segment's current URI
        // can be found in it.
        String playlistData = fetchPlaylistText(newestPlaylist, (HashMap) newest.headers);
        HlsPlaylist playlist = HlsPlaylistParser.parse(newestPlaylist, playlistData);
        Uri remappedUri = null;

        if (playlist.valid) {
            HlsPlaylist resource = playlist;
            // A master playlist: follow the variant the original resource came from.
            if (((ArrayList) playlist.secondarySegments).isEmpty() && !((ArrayList) playlist.variants).isEmpty()) {
                // A stored variant index out of range falls back to the first variant. For
                // example, index 3 with two variants selects index 0.
                int variantIndex = originalResource.variantIndex;
                if (variantIndex < 0 || variantIndex >= ((ArrayList) playlist.variants).size()) {
                    variantIndex = 0;
                }
                Uri selectedVariant = ((IndexedUri) ((ArrayList) playlist.variants).get(variantIndex)).uri;
                String variantData = fetchPlaylistText(selectedVariant, (HashMap) newest.headers);
                resource = HlsPlaylistParser.parse(selectedVariant, variantData);
            }
            if (resource.valid) {
                ArrayList segments = (ArrayList) resource.primarySegments;
                int originalKind = originalResource.kind;
                int originalIndex = originalResource.index;
                int originalGroup = originalResource.group;
                long originalSequence = originalResource.mediaSequence;
                int originalFallbackIndex = originalResource.segmentIndex;

                // Kind 1 entries are matched by media sequence among the secondary segments, then
                // by their stored position. Other kinds take the first primary segment with the
                // same type and a typeIndex equal to the stored group, then fall back to the
                // stored index if the type still agrees.
                if (originalKind == 1) {
                    for (int i = 0; i < ((ArrayList) resource.secondarySegments).size(); i++) {
                        HlsSegment entry = (HlsSegment) ((ArrayList) resource.secondarySegments).get(i);
                        if (entry.sequence == originalSequence) {
                            remappedUri = entry.uri;
                            break;
                        }
                    }
                    if (remappedUri == null && originalFallbackIndex >= 0 && originalFallbackIndex < ((ArrayList) resource.secondarySegments).size()) {
                        remappedUri = ((HlsSegment) ((ArrayList) resource.secondarySegments).get(originalFallbackIndex)).uri;
                    }
                } else {
                    for (int i = 0; i < segments.size(); i++) {
                        HlsSegment segment = (HlsSegment) segments.get(i);
                        if (segment.type == originalKind && segment.typeIndex == originalGroup) {
                            remappedUri = segment.uri;
                            break;
                        }
                    }
                    if (remappedUri == null && originalIndex >= 0 && originalIndex < segments.size()) {
                        HlsSegment indexed = (HlsSegment) segments.get(originalIndex);
                        if (indexed.type == originalKind) {
                            remappedUri = indexed.uri;
                        }
                    }
                }
            }
            // Valid playlists are merged into the shared state, master first and then the selected
            // variant, even when no match is found, so later getSegment lookups know the new URIs.
            synchronized (refreshState) {
                refreshState.applyPlaylist(playlist);
                if (resource != playlist) {
                    refreshState.applyPlaylist(resource);
                }
            }
        }

        // Reached when the playlist was invalid or nothing matched. openOrInvalidate turns this
        // IOException into blocklisting.
        if (remappedUri == null) {
            uriHash(originalResource.uri);
            uriHash(newestPlaylist);
            ErrorLog.trace();
            throw new IOException("Unable to remap refreshed HLS resource");
        }

        uriHash(originalResource.uri);
        ErrorLog.trace();
        // The headers returned by the resolution are used for the remapped request, and the
        // original resource travels along so the caller can record or blocklist it.
        return new AudioProcessorChain(remappedUri, (HashMap) newest.headers, originalResource, 27);
    }

    /**
     * Values from the retry triple are preferred, with lookups by request URI and the stored
     * refreshedUri as fallbacks. The playlist-level block below applies only when no segment is
     * known and either the request URI or the initial URI looks like a playlist.
     */
    public final void invalidateResource(DataSpec dataSpec, AudioProcessorChain retry) {
        CachedSegment resource = retry == null ? null : (CachedSegment) retry.third;
        Uri refreshedUri = retry == null ? null : (Uri) retry.first;
        if (resource == null) {
            resource = refreshState.getSegment(dataSpec.uri);
        }
        if (refreshedUri == null) {
            refreshedUri = this.refreshedUri;
        }
        addToBlocklist(resource, refreshedUri);

        if (resource != null || (!isPlaylistUri(dataSpec.uri) && !isPlaylistUri(initialUri))) {
            return;
        }

        synchronized (refreshState) {
            refreshState.blockedUris.add(dataSpec.uri.toString());
        }
    }

    public final boolean shouldRetry(DataSpec dataSpec, IOException pipStateRunnable) {
        // Cancelled buffer waits are never retried, and neither is anything when there are no URLs
        // to resolve again.
        if (pipStateRunnable instanceof BufferWaitCanceledException || requestConfig.urls.isEmpty()) {
            return false;
        }

        boolean originalOrResolved = isOriginalOrResolved(dataSpec.uri);
        // True for the original or resolved URI when HLS is forced, or when the request URI or the
        // initial URI contains m3u8.
        boolean playlistRequest = originalOrResolved
                && (forceHls || isPlaylistUri(dataSpec.uri) || isPlaylistUri(initialUri));

        CachedSegment resource = refreshState.getSegment(dataSpec.uri);
        if (resource != null) {
            boolean blocked;
            synchronized (refreshState) {
                // Blocking a segment's playlist URI stops retries for every segment of that
                // playlist, not only the one that failed.
                blocked = refreshState.blockedUris.contains(resource.uri.toString())
                        || refreshState.blockedPlaylists.contains(resource.playlistUri.toString());
            }
            if (blocked) {
                return false;
            }
            // The failure is on the URI produced by the previous remap, so no second remap is
            // attempted. A 400 or an isHttpErrorCode status also blocklists it.
            if (refreshedResource != null && refreshedUri != null && dataSpec.uri.toString().equals(refreshedUri.toString())) {
                if (pipStateRunnable instanceof InvalidResponseCodeException) {
                    int statusCode = ((InvalidResponseCodeException) pipStateRunnable).responseCode;
                    if (statusCode == 400 || isHttpErrorCode(statusCode)) {
                        addToBlocklist(refreshedResource, refreshedUri);
                    }
                }
                return false;
            }
        } else if (playlistRequest) {
            boolean blocked;
            synchronized (refreshState) {
                blocked = refreshState.blockedUris.contains(dataSpec.uri.toString());
            }
            if (blocked) {
                return false;
            }
        }

        // Limit of two URL resolutions per open, counted across both open and read retries.
        if (refreshAttempts >= 2) {
            return false;
        }

        // Unknown URIs that are neither the original nor the resolved playlist cannot be remapped
        // or re-resolved.
        if (!originalOrResolved && resource == null) {
            uriHash(dataSpec.uri);
            uriHash(initialUri);
            ErrorLog.trace();
            return false;
        }

        if (pipStateRunnable instanceof InvalidResponseCodeException) {
            InvalidResponseCodeException statusError = (InvalidResponseCodeException) pipStateRunnable;
            if (resource != null && !originalOrResolved) {
                return statusError.responseCode == 400 || isHttpErrorCode(statusError.responseCode);
            }
            // A 400 is retried only for playlist requests; codes that isHttpErrorCode accepts are
            // retried for any request that reaches here. For example, 503 yields true and 400 on a
            // non-playlist original URI yields false.
            return playlistRequest && statusError.responseCode == 400 || isHttpErrorCode(statusError.responseCode);
        }

        // Errors other than status errors on a known segment are not retried. The same errors on
        // the original or resolved URI, such as timeouts, are retried.
        if (resource != null && !originalOrResolved) {
            return false;
        }

        return true;
    }

    /**
     * Adds the segment's URI and its playlist URI, plus the remapped URI if there is one.
     * shouldRetry checks these sets.
     */
    public final void addToBlocklist(CachedSegment originalResource, Uri originalVariant) {
        if (originalResource != null) {
            synchronized (refreshState) {
                refreshState.blockedUris.add(originalResource.uri.toString());
                refreshState.blockedPlaylists.add(originalResource.playlistUri.toString());
            }
        }
        if (originalVariant != null) {
            synchronized (refreshState) {
                refreshState.blockedUris.add(originalVariant.toString());
            }
        }
    }

    public final void updateMilestone() {
        long threshold = milestoneBytes;
        // Logs once per call even when several thresholds are crossed. A read that jumps from 0 to
        // 20 MiB logs at the 1 MiB threshold and moves it to 4 MiB; the next read logs again.
        if (loggingEnabled && bytesDelivered >= threshold) {
            String message = "milestoneBytes=" + threshold
                    + " deliveredBytes=" + bytesDelivered
                    + " openedLength=" + openedLength
                    + " source=" + System.identityHashCode(this);
            logger.logRedacted(message);

            if (threshold < 4194304L) {
                milestoneBytes = 4194304L;
            } else if (threshold < 16777216L) {
                milestoneBytes = 16777216L;
            } else {
                // After 16 MiB the threshold grows by 16 MiB each time (32 MiB, 48 MiB and so on),
                // saturating at Long.MAX_VALUE instead of overflowing.
                milestoneBytes = threshold > Long.MAX_VALUE - 16777216L ? Long.MAX_VALUE : threshold + 16777216L;
            }
        }
    }

    public final long openDelegate(DataSpec spec, HashMap requestHeaders) throws IOException {
        // Any capture from the previous delegate is parsed before that delegate is closed and
        // replaced.
        flushPlaylistCache();
        DataSource current = delegate;
        delegate = null;
        prefetchActive = false;

        if (current != null) {
            System.identityHashCode(this);
            ErrorLog.trace();
        }

        if (current != null) {
            current.close();
        }

        CachedSegment retryResource = refreshState.getSegment(spec.uri);
        // Only kind 1 resources take part in prefetch lookup, window updates and length reporting.
        boolean isVodSegment = retryResource != null && retryResource.kind == 1;
        prefetchActive = false;

        System.identityHashCode(this);
        uriHash(spec.uri);
        ErrorLog.trace();

        SegmentPrefetcher prefetchCache = this.prefetchCache;
        boolean segmentStartLogged = isVodSegment
                && retryResource != null
                && logger.logSegmentStart(retryResource, spec);
        long prefetchStartedAt = SystemClock.elapsedRealtime();
        boolean prefetchEnabled = prefetchCache != null && isVodSegment;

        DataSource preloadedSegment = null;
        boolean prefetchHit = false;

        if (prefetchEnabled) {
            // Breaking out of the labelled block skips the lookup when the prefetcher has been
            // released, without disturbing anything else.
            lookup:
            if (prefetchCache.maxBytes != 0 && retryResource != null) {
                ArrayList staleResources;
                LoadTask pending;
                boolean queued;
                synchronized (prefetchCache) {
                    if (prefetchCache.released) {
                        break lookup;
                    }
                    staleResources = prefetchCache.advanceRequestWindow(retryResource);
                    // Only a whole-resource request can take over a pending task; a ranged request
                    // leaves the task registered.
                    if (spec.position == 0L && spec.length == -1L) {
                        pending = (LoadTask) prefetchCache.activeTasks.remove(retryResource.uri.toString());
                    } else {
                        pending = null;
                    }
                    // A task whose finished flag is still false is claimed under the lock and then
                    // cancelled instead of reused. A finished task has its reader checked for
                    // reuse instead.
                    if (pending != null && !pending.finished) {
                        pending.finished = true;
                        queued = true;
                    } else {
                        queued = false;
                    }
                }
                // Cancellation runs after the prefetchCache lock is released.
                prefetchCache.cancelAll("request-window-change", staleResources);
                if (pending != null) {
                    if (queued) {
                        prefetchCache.cancelTask(pending, "queued-to-foreground");
                        ErrorLog.trace();
                    } else {
                        PrefetchBuffer download = pending.reader;
                        boolean usable;
                        synchronized (download.budget) {
                            // Already taken over, cancelled, or failed before any data arrived.
                            usable = !(download.promoted
                                    || download.cancelled
                                    || download.error != null && download.bytesReceived == 0L);
                            if (usable) {
                                // The download is marked promoted and waiters are notified while
                                // its budget lock is held, so a later check sees it as already
                                // taken over.
                                download.promoted = true;
                                download.budget.notifyAll();
                                ErrorLog.trace();
                            }
                        }
                        if (usable) {
                            PrefetchBuffer finishedDownload = pending.reader;
                            synchronized (finishedDownload.budget) {
                                if (finishedDownload.ended) {
                                    IOException error = finishedDownload.error;
                                }
                            }
                            synchronized (pending.reader.budget) {
                            }
                            ErrorLog.trace();
                            // The promoted reader becomes the delegate, with a TaskCallback that
                            // holds the prefetcher and the task.
                            preloadedSegment = new PrefetchedDataSource(
                                    pending.reader, new TaskCallback(8, prefetchCache, pending));
                        } else {
                            // A reader that cannot be used is cancelled, and the code falls
                            // through to a network delegate.
                            prefetchCache.cancelTask(pending, "unusable-prefetch");
                        }
                    }
                }
            }
            prefetchHit = preloadedSegment != null;
            System.identityHashCode(this);
            uriHash(spec.uri);
            ErrorLog.trace();
        }

        if (segmentStartLogged) {
            logger.logRedacted(
                    "enabled=" + (prefetchCache != null)
                            + " result=" + (prefetchHit ? "hit" : "miss")
                            + " waitMs=" + (SystemClock.elapsedRealtime() - prefetchStartedAt)
                            + " source=" + System.identityHashCode(this));
        }

        if (preloadedSegment == null) {
            // On a prefetch miss, or when prefetch is not used, a fresh network or cache delegate
            // is built.
            preloadedSegment = createDelegate(requestHeaders);
        }
        if (retryResource != null && retryResource.segmentIndex >= 0) {
            // Resources that know their segment index are wrapped in PrefixStrippingSource,
            // together with the resource and the logger.
            preloadedSegment = new PrefixStrippingSource(preloadedSegment, retryResource, logger);
        }

        // Each new delegate gets every listener registered so far, because the previous delegate
        // took its registrations with it.
        for (Object pipStateRunnable : transferListeners) {
            preloadedSegment.addTransferListener((TransferListener) pipStateRunnable);
        }

        delegate = preloadedSegment;
        this.requestHeaders = new HashMap(requestHeaders);
        openedUri = spec.uri;
        loggingEnabled = false;
        milestoneLogged = false;
        milestoneBytes = MILESTONE_FIRST_BYTES;
        openedLength = -1L;

        if (retryResource != null && isVodSegment) {
            // Detailed logging for this open is enabled only when the logger accepts this
            // prefetch-tracked segment.
            loggingEnabled = logger.logSegmentPrefetch(retryResource, spec, prefetchHit);
        }

        long openLength;
        long openStartedAt = SystemClock.elapsedRealtime();
        if (loggingEnabled) {
            logger.logRedacted(
                    "delegate=" + preloadedSegment.getClass().getSimpleName()
                            + " source=" + System.identityHashCode(this));
        }

        try {
            openLength = preloadedSegment.open(spec);
        } catch (IOException openError) {
            if (loggingEnabled) {
                logger.logRedacted(
                        "elapsedMs=" + (SystemClock.elapsedRealtime() - openStartedAt)
                                + " errorType=" + openError.getClass().getSimpleName()
                                + " source=" + System.identityHashCode(this));
            }
            throw openError;
        }

        // After a successful open, the playlist's headers, user agent and last requested sequence
        // are recorded, and the window is trimmed past the current segment. Example: with window
        // sequences 10 to 15 and the request at sequence 12, found at index 2, keepFrom is 2 and
        // trimWindow receives 3.
        if (prefetchEnabled) {
            String userAgent = findUserAgent(requestHeaders);
            trim:
            if (prefetchCache.maxBytes != 0 && retryResource != null) {
                ArrayList staleResources;
                synchronized (prefetchCache) {
                    if (prefetchCache.released) {
                        break trim;
                    }
                    String playlistKey = retryResource.playlistUri.toString();
                    List window = (List) prefetchCache.segmentsByKey.get(playlistKey);
                    if (window == null) {
                        break trim;
                    }
                    prefetchCache.mapsByKey.put(playlistKey, new HashMap(requestHeaders));
                    if (userAgent != null) {
                        prefetchCache.windowUserAgents.put(playlistKey, userAgent);
                    }
                    // flushPlaylistCache reads this last requested sequence to trim the window
                    // when the playlist is refreshed.
                    prefetchCache.keyByUri.put(playlistKey, retryResource.mediaSequence);
                    int currentIndex = -1;
                    for (int i = 0; i < window.size(); i++) {
                        if (((CachedSegment) window.get(i)).mediaSequence == retryResource.mediaSequence) {
                            currentIndex = i;
                            break;
                        }
                    }
                    // If the sequence is not in the window, the stored segment index is used
                    // instead; Math.max then turns an index of -1 into 0.
                    int keepFrom = currentIndex < 0 ? retryResource.segmentIndex : currentIndex;
                    staleResources = prefetchCache.advanceRequestWindow(retryResource);
                    staleResources.addAll(prefetchCache.trimWindow(Math.max(0, keepFrom + 1), playlistKey));
                }
                prefetchCache.cancelAll("window-trim", staleResources);
            }
        }

        dataSpec = spec;
        bytesDelivered = 0L;
        // Turns on the buffer-space wait in read and the end-of-stream length report for
        // prefetch-tracked segments.
        prefetchActive = isVodSegment && retryResource != null;
        // Unset duration (C.TIME_UNSET) when the resource is unknown.
        resourceDurationUs = retryResource == null ? -9223372036854775807L : retryResource.durationUs;

        // A whole-resource open reports the length the delegate returned; read reports the
        // delivered count again at end of stream.
        if (cacheListener != null && prefetchActive && spec.position == 0L && spec.length == -1L) {
            cacheListener.connectionPool.reportLength(openLength, resourceDurationUs);
        }
        openedLength = openLength;
        Uri openedUri = preloadedSegment.getUri();

        if (loggingEnabled) {
            logger.logRedacted(
                    "elapsedMs=" + (SystemClock.elapsedRealtime() - openStartedAt)
                            + " openedLength=" + openLength
                            + " delegate=" + preloadedSegment.getClass().getSimpleName()
                            + " source=" + System.identityHashCode(this));
        }

        Map responseHeaders = preloadedSegment.getResponseHeaders();
        // Starts true for forced HLS on the original or resolved URI. Otherwise the URI text
        // decides, or a content-type value containing mpegurl, m3u8 or vnd.apple in any case.
        boolean isPlaylistResponse = forceHls && isOriginalOrResolved(spec.uri);
        // Capture state is reset on every open, so overflow from a previous body does not carry
        // over.
        playlistBuffer = null;
        playlistUri = null;
        playlistOverflowed = false;

        if (!isPlaylistUri(openedUri != null ? openedUri : spec.uri)) {
            for (Map.Entry headerEntry : (Set<Map.Entry>) responseHeaders.entrySet()) {
                String headerName = (String) headerEntry.getKey();
                if (headerName == null || !"content-type".equals(headerName.toLowerCase(Locale.US))) {
                    continue;
                }
                for (String headerValue : (List<String>) headerEntry.getValue()) {
                    String normalized = headerValue == null ? "" : headerValue.toLowerCase(Locale.US);
                    if (normalized.contains("mpegurl")
                            || normalized.contains("m3u8")
                            || normalized.contains("vnd.apple")) {
                        isPlaylistResponse = true;
                        break;
                    }
                }
                if (isPlaylistResponse) {
                    break;
                }
            }
        } else {
            isPlaylistResponse = true;
        }

        if (isPlaylistResponse) {
            playlistBuffer = new ByteArrayOutputStream();
            // The delegate's URI is preferred, so the parsed playlist is keyed by the URI the
            // delegate reports.
            playlistUri = openedUri != null ? openedUri : spec.uri;
            logger.logRedacted(
                    "resource=playlist "
                            + DiagnosticsLogger.describeUri(playlistUri)
                            + " dataSpecHash=" + uriHash(spec.uri)
                            + " forceHls=" + forceHls);
            uriHash(spec.uri);
            ErrorLog.trace();
        }

        System.identityHashCode(this);
        uriHash(openedUri != null ? openedUri : spec.uri);
        ErrorLog.trace();
        return openLength;
    }

    public final void flushPlaylistCache() {

        ByteArrayOutputStream playlistData = playlistBuffer;
        Uri sourceUri = playlistUri;
        playlistBuffer = null;
        playlistUri = null;
        playlistOverflowed = false;
        // The fields are cleared before this check, so each capture is parsed at most once,
        // whether flushing is triggered by end of stream, openDelegate or close.
        if (playlistData == null || sourceUri == null) {
            return;
        }

        byte[] responseBody = playlistData.toByteArray();
        // The body is decoded as UTF-8 and parsed under the refreshState lock, so other users of
        // that state do not see a half-applied playlist.
        String playlistText = new String(responseBody, StandardCharsets.UTF_8);
        int resourceCount;
        synchronized (refreshState) {
            HlsPlaylist playlist = HlsPlaylistParser.parse(sourceUri, playlistText);
            refreshState.applyPlaylist(playlist);
            resourceCount = ((ArrayList) playlist.primarySegments).size();
        }
        SegmentPrefetcher prefetchCache = this.prefetchCache;

        if (prefetchCache != null) {
            ArrayList resourcesToPrefetch;
            synchronized (refreshState) {
                resourcesToPrefetch = new ArrayList();
                String playlistKey = sourceUri.toString();
                // The prefetch window is rebuilt from every kind 1 resource in refreshState that
                // belongs to this playlist, sorted with the IntFieldExtractor(2) comparator.
                for (CachedSegment resource : (Collection<CachedSegment>) refreshState.segmentsByUri.values()) {
                    if (resource.kind == 1 && resource.playlistUri.toString().equals(playlistKey)) {
                        resourcesToPrefetch.add(resource);
                    }
                }
                resourcesToPrefetch.sort(Comparator.comparingInt(new IntFieldExtractor(2)));
            }
            HashMap requestHeaders = this.requestHeaders;
            String userAgent = findUserAgent(requestHeaders);
            trim:
            {
                List trimmed;
                synchronized (prefetchCache) {
                    // A released or zero-budget prefetcher, or an empty list, leaves the window
                    // untouched.
                    if (prefetchCache.released || prefetchCache.maxBytes == 0 || resourcesToPrefetch.isEmpty()) {
                        resourcesToPrefetch.size();
                        ErrorLog.trace();
                        break trim;
                    }
                    String playlistKey = sourceUri.toString();
                    prefetchCache.segmentsByKey.put(playlistKey, new ArrayList(resourcesToPrefetch));
                    prefetchCache.mapsByKey.put(playlistKey, new HashMap(requestHeaders));
                    if (userAgent == null) {
                        prefetchCache.windowUserAgents.remove(playlistKey);
                    } else {
                        prefetchCache.windowUserAgents.put(playlistKey, userAgent);
                    }
                    Long lastSequence = (Long) prefetchCache.keyByUri.get(playlistKey);
                    // No segment of this playlist has been requested yet, so the window is stored
                    // but not trimmed.
                    if (lastSequence == null) {
                        resourcesToPrefetch.size();
                        ErrorLog.trace();
                        break trim;
                    }
                    // Keep the window from the first resource past the last requested one.
                    int keepFrom = resourcesToPrefetch.size();
                    for (int i = 0; i < resourcesToPrefetch.size(); i++) {
                        // With sequences 20, 21, 22 and 23 and a last requested sequence of 21,
                        // keepFrom becomes 2. If every sequence is at or below the last one,
                        // keepFrom stays at the list size.
                        if (((CachedSegment) resourcesToPrefetch.get(i)).mediaSequence > lastSequence) {
                            keepFrom = i;
                            break;
                        }
                    }
                    trimmed = prefetchCache.trimWindow(keepFrom, playlistKey);
                }
                // Trimmed entries are cancelled after the prefetchCache lock is released.
                prefetchCache.cancelAll("window-trim", trimmed);
            }
        }

        playlistData.size();
        ErrorLog.trace();
        logger.logRedacted(
                "resource=playlist "
                        + DiagnosticsLogger.describeUri(sourceUri)
                        + " bytes=" + playlistData.size()
                        + " resources=" + resourceCount);
    }

    public final String findUserAgent(Map requestHeaders) {
        Iterator headers = requestHeaders.entrySet().iterator();
        while (headers.hasNext()) {
            Map.Entry header = (Map.Entry) headers.next();
            // Matches the header name regardless of case and returns the first match in the map's
            // iteration order. Without a match, the userAgent field is returned, which may be
            // null.
            if ("user-agent".equals(((String) header.getKey()).toLowerCase(Locale.US))) {
                return (String) header.getValue();
            }
        }
        return userAgent;
    }

    public final ResolvedStream resolvePlaylistUrl() throws IOException {
        // Counted before any work, so a failed resolution still uses up one of the two refreshes
        // allowed by shouldRetry.
        refreshAttempts++;
        ErrorLog.trace();
        HashMap playbackHeaders = initialHeaders;
        StreamSourceResolver config = requestConfig;
        ArrayList playlistUrls = config.urls;
        HashMap requestHeaders = config.headers;
        IOException lastError = null;
        ResolvedStream refreshed;

        try {
            // The bridge is tried first. Only when it returns null or throws IOException are the
            // URLs fetched directly below.
            refreshed = PlaybackRefreshBridge.refreshPlayback(
                    playlistUrls,
                    requestHeaders,
                    config.useHostFilter,
                    config.hostFilter,
                    config.extraHeaders,
                    playbackHeaders);
            if (refreshed != null) {
                resolvedUri = Uri.parse((String) refreshed.url);
                uriHash(resolvedUri);
                ErrorLog.trace();
                return refreshed;
            }
        } catch (IOException primaryError) {
            lastError = primaryError;
        }

        // URLs are tried in list order with GET and 20-second timeouts. Non-2xx responses and
        // blank bodies move on to the next URL, and the first body that config.resolve accepts
        // wins and updates resolvedUri.
        for (String playlistUrl : (List<String>) playlistUrls) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(playlistUrl).openConnection();
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                connection.setRequestMethod("GET");
                for (Map.Entry requestHeader : (Set<Map.Entry>) requestHeaders.entrySet()) {
                    connection.setRequestProperty(
                            (String) requestHeader.getKey(),
                            (String) requestHeader.getValue());
                }
                int responseCode = connection.getResponseCode();
                if (responseCode < 200 || responseCode >= 300) {
                    continue;
                }
                String responseBody = StreamSourceResolver.readLimited(connection.getInputStream()).trim();
                if (responseBody.isEmpty()) {
                    continue;
                }
                ResolvedStream resolved = config.resolve(responseBody, playbackHeaders);
                if (resolved != null) {
                    resolvedUri = Uri.parse((String) resolved.url);
                    uriHash(resolvedUri);
                    ErrorLog.trace();
                    return resolved;
                }
            } catch (IOException fallbackError) {
                lastError = fallbackError;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        // The last IOException seen, from the bridge or from a URL, is preferred over the generic
        // message.
        if (lastError != null) {
            throw lastError;
        }
        throw new IOException("Parser did not return a playable URL");
    }

    public final boolean isOriginalOrResolved(Uri playlistURL) {
        // Compares the full string forms, so URIs that differ only in encoding or parameter order
        // do not match.
        return playlistURL.toString().equals(initialUri.toString())
                || resolvedUri != null && playlistURL.toString().equals(resolvedUri.toString());
    }

    public static boolean isPlaylistUri(Uri uri) {
        String value = uri.toString().toLowerCase(Locale.US);
        // True whenever the text contains m3u8 in any case; for example, a query of format=M3U8
        // matches.
        return value.contains(".m3u8") || value.contains("m3u8");
    }

    public static boolean isHttpErrorCode(int statusCode) {
        // 400 is not included here; callers check it separately and allow it in narrower cases.
        return statusCode == 401
                || statusCode == 402
                || statusCode == 403
                || statusCode == 404
                || statusCode == 410
                || statusCode >= 500;
    }

    /**
     * Uses a new delegate for each call, so the open source's state is untouched. The body is read
     * in 4 KiB chunks and the source is closed even when a read fails.
     */
    public final String fetchPlaylistText(Uri playlistURL, HashMap requestHeaders) throws IOException {
        DataSource source = null;
        try {
            source = createDelegate(requestHeaders);
            source.open(new DataSpec(playlistURL));
            ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int totalRead = 0;
            while (true) {
                int readLength = source.read(buffer, 0, 4096);
                if (readLength == -1) {
                    break;
                }
                totalRead += readLength;
                // Exactly 4,194,304 bytes is accepted; the chunk that takes the total one byte
                // past that fails the fetch.
                if (totalRead > RC_PLAYLIST_MAX_BYTES) {
                    throw new IOException("HLS playlist response is too large");
                }
                responseStream.write(buffer, 0, readLength);
            }
            return responseStream.toString(StandardCharsets.UTF_8.name());
        } finally {
            if (source != null) {
                source.close();
            }
        }
    }
}
