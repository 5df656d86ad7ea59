/*
 * Data source wrapper that recognises HLS segments and playlists. On open it looks the request up
 * in the playlist parser's segment table: kind 1 segments are read through PrefixStrippingSource,
 * with reads throttled by SegmentBufferMonitor. Unmatched responses that look like playlists are
 * copied into memory, up to 4 MiB, and at end of stream or close they are parsed and applied back
 * to the parser so later segment requests can match. Per-open state is cleared by reset, which
 * runs at the start of open and after close.
 */
package app.fetch;

import androidx.media3.common.ParserException;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class NormalizingDataSource implements DataSource {
    public final DataSource upstream;
    public final Uri uri;
    public final HlsPlaylistParser playlistParser;
    public final DiagnosticsLogger logger;
    public final SegmentBufferMonitor bufferMonitor;
    /**
     * True only after open matched a kind 1 segment; gates the buffer wait in read.
     */
    public boolean hlsRouted;
    /**
     * Source opened by the last open; while it is null, read, getUri, getResponseHeaders and close
     * fall back to upstream.
     */
    public DataSource delegate;
    /**
     * Non-null only while a playlist body is being captured; paired with cachedUri, which becomes
     * the base uri when the body is parsed.
     */
    public ByteArrayOutputStream buffer;
    public Uri cachedUri;
    /**
     * Once set, capture stops for the rest of the open and flushPlaylist drops the body without
     * parsing it.
     */
    public boolean tooLarge;
    public boolean debugLogging;
    public boolean deliveredLogged;
    public long bytesDelivered;
    public long openedLength = -1;
    /**
     * Delivered-byte count at which the next progress line is logged.
     */
    public long milestoneBytes = 1048576L;
    public String route = "system-direct";

    public NormalizingDataSource(DataSource upstream, Uri uri, HlsPlaylistParser playlistParser, DiagnosticsLogger logger, SegmentBufferMonitor bufferMonitor) {
        this.upstream = upstream;
        this.uri = uri;
        this.playlistParser = playlistParser;
        this.logger = logger;
        this.bufferMonitor = bufferMonitor;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        upstream.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws ParserException, IOException, InterruptedIOException, UnsupportedEncodingException {
        reset();
        route = routeFor(dataSpec.uri);
        Uri requestUri = dataSpec.uri;
        CachedSegment entry = playlistParser.getSegment(requestUri);
        String encodedPath = requestUri.getEncodedPath();
        String authority = requestUri.getAuthority();
        if (entry == null && "file".equalsIgnoreCase(requestUri.getScheme()) && (authority == null || authority.isEmpty()) && encodedPath != null && !encodedPath.isEmpty()) {
            entry = playlistParser.getSegment(Uri.parse("file:".concat(encodedPath)));
        }
        // -1 marks an unmatched request; only kind 1 entries get the prefix-stripping path, but
        // any matched entry also rules out playlist capture below.
        int type = entry == null ? -1 : entry.kind;
        hlsRouted = type == 1 && entry != null;
        DataSource delegate = upstream;
        if (type == 1 && entry != null) {
            delegate = new PrefixStrippingSource(upstream, entry, logger);
            if (logger.logSegmentStart(entry, dataSpec)) {
                logger.logRedacted("enabled=false result=miss waitMs=0 route=" + route + " source=" + System.identityHashCode(this));
            }
            // Detailed per-open logging turns on only for the one open that wins the logger's
            // prefetch flag.
            debugLogging = logger.logSegmentPrefetch(entry, dataSpec, false);
        }
        this.delegate = delegate;
        Uri configuredUri = uri;
        // Unmatched playlist-looking requests, and the configured uri itself, get one describe
        // line before opening.
        if (entry == null && (isPlaylistUri(requestUri) || requestUri.toString().equals(configuredUri.toString()))) {
            logger.logRedacted(DiagnosticsLogger.describeUri(requestUri) + " route=" + route + " source=" + System.identityHashCode(this));
        }
        long startMs = SystemClock.elapsedRealtime();
        if (debugLogging) {
            String simpleName = delegate.getClass().getSimpleName();
            logger.logRedacted("delegate=" + simpleName + " route=" + route + " source=" + System.identityHashCode(this));
        }
        long opened;
        try {
            opened = delegate.open(dataSpec);
        } catch (IOException error) {
            // Open failures are logged with elapsed time and rethrown unchanged; the state set
            // above stays until the next reset.
            if (debugLogging) {
                logger.logRedacted("elapsedMs=" + (SystemClock.elapsedRealtime() - startMs) + " errorType=" + error.getClass().getSimpleName() + " route=" + route + " source=" + System.identityHashCode(this));
            }
            throw error;
        }
        openedLength = opened;
        Uri resolved = delegate.getUri();
        // The delegate's resolved uri, which can differ after redirects, is preferred for playlist
        // detection and as the parse base; the request uri is the fallback.
        Uri effectiveUri = resolved != null ? resolved : requestUri;
        Map headers = getResponseHeaders();
        // Capture happens only for unmatched requests that end in .m3u8 or .m3u, carry a
        // content-type containing mpegurl, m3u8 or vnd.apple, or equal the configured uri; break
        // bufferPlaylist skips capture. E.g. /live/master served as application/vnd.apple.mpegurl
        // is captured.
        bufferPlaylist:
        if (entry == null) {
            looksLikePlaylist:
            if (!isPlaylistUri(effectiveUri)) {
                for (Map.Entry header : (Set<Map.Entry>) headers.entrySet()) {
                    String name = (String) header.getKey();
                    // Header names are lower-cased so Content-Type in any case matches; a null
                    // value counts as empty and never matches.
                    if (name != null && "content-type".equals(name.toLowerCase(Locale.US))) {
                        for (String value : (List<String>) header.getValue()) {
                            String lower;
                            if (value == null) {
                                lower = "";
                            } else {
                                lower = value.toLowerCase(Locale.US);
                            }
                            if (lower.contains("mpegurl") || lower.contains("m3u8") || lower.contains("vnd.apple")) {
                                break looksLikePlaylist;
                            }
                        }
                    }
                }
                if (!requestUri.toString().equals(configuredUri.toString())) {
                    break bufferPlaylist;
                }
            }
            this.buffer = new ByteArrayOutputStream();
            cachedUri = effectiveUri;
        }
        if (debugLogging) {
            logger.logRedacted("elapsedMs=" + (SystemClock.elapsedRealtime() - startMs) + " openedLength=" + opened + " delegate=" + delegate.getClass().getSimpleName() + " route=" + route + " source=" + System.identityHashCode(this));
        }
        return opened;
    }

    @Override
    public int read(byte[] dst, int offset, int length) throws ParserException, IOException, InterruptedIOException, UnsupportedEncodingException {
        if (hlsRouted) {
            // Segment reads block here first while the allocator is full; an interrupted wait
            // throws before anything is read.
            bufferMonitor.waitForBufferSpace(route, System.identityHashCode(this), bytesDelivered);
        }
        DataSource source = delegate != null ? delegate : upstream;
        int read = source.read(dst, offset, length);
        if (read > 0) {
            bytesDelivered += read;
            if (debugLogging && !deliveredLogged) {
                deliveredLogged = true;
                logger.logRedacted("bytes=" + read + " deliveredBytes=" + bytesDelivered + " route=" + route + " source=" + System.identityHashCode(this));
            }
            if (debugLogging && bytesDelivered >= milestoneBytes) {
                logger.logRedacted("milestoneBytes=" + milestoneBytes + " deliveredBytes=" + bytesDelivered + " openedLength=" + openedLength + " route=" + route + " source=" + System.identityHashCode(this));
                // Milestones step 1 MiB, 4 MiB, 16 MiB, then every further 16 MiB (32, 48 ...);
                // the overflow branch pins the last one at Long.MAX_VALUE.
                long nextMilestone = milestoneBytes;
                if (nextMilestone < 4194304L) {
                    nextMilestone = 4194304L;
                } else if (nextMilestone < 16777216L) {
                    nextMilestone = 16777216L;
                } else if (nextMilestone > Long.MAX_VALUE - 16777216L) {
                    nextMilestone = Long.MAX_VALUE;
                } else {
                    nextMilestone += 16777216L;
                }
                milestoneBytes = nextMilestone;
            }
            if (buffer != null && !tooLarge) {
                // Capture is all-or-nothing: a chunk that would pass 4,194,304 bytes, say 500
                // bytes on top of 4,194,000, is not written and sets tooLarge, so a truncated
                // playlist is never parsed.
                if (buffer.size() + read > 4194304) {
                    tooLarge = true;
                } else {
                    buffer.write(dst, offset, read);
                }
            }
        } else if (read == -1) {
            // End of stream parses the captured playlist; the later close finds the buffer already
            // taken, so parsing happens once. Zero-length reads change nothing.
            flushPlaylist();
            if (debugLogging) {
                logger.logRedacted("bytes=" + bytesDelivered + " openedLength=" + openedLength + " route=" + route + " source=" + System.identityHashCode(this));
            }
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return (delegate != null ? delegate : upstream).getUri();
    }

    @Override
    public Map getResponseHeaders() {
        Map headers = (delegate != null ? delegate : upstream).getResponseHeaders();
        // A null header map becomes an empty one, so the content-type scan in open needs no null
        // check.
        return headers == null ? Collections.EMPTY_MAP : headers;
    }

    @Override
    public void close() {
        // Flushing before the delegate closes means a playlist closed before end of stream is
        // still parsed from whatever was captured.
        flushPlaylist();
        if (debugLogging) {
            logger.logRedacted("bytes=" + bytesDelivered + " openedLength=" + openedLength + " route=" + route + " source=" + System.identityHashCode(this));
        }
        try {
            (delegate != null ? delegate : upstream).close();
        } finally {
            // Runs even if the delegate's close throws, so no stale delegate or buffer survives.
            reset();
        }
    }

    public void flushPlaylist() {
        DiagnosticsLogger diag = logger;
        ByteArrayOutputStream buf = buffer;
        Uri uri = cachedUri;
        // Buffer and uri are taken and cleared before any work, which makes the repeated calls
        // from read and close harmless.
        buffer = null;
        cachedUri = null;
        if (buf == null || uri == null) {
            return;
        }
        if (tooLarge) {
            diag.logRedacted("reason=too_large bytes=" + buf.size() + " route=" + routeFor(uri) + " " + DiagnosticsLogger.describeUri(uri));
            return;
        }
        String playlist = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        int resourceCount;
        // Parsing and applying happen under the parser's monitor, so sources sharing one parser
        // apply playlists one at a time; the logged count is the number of primary segments.
        synchronized (playlistParser) {
            app.playlist.HlsPlaylist playlistResult = HlsPlaylistParser.parse(uri, playlist);
            playlistParser.applyPlaylist(playlistResult);
            resourceCount = ((ArrayList) playlistResult.primarySegments).size();
        }
        diag.logRedacted(DiagnosticsLogger.describeUri(uri) + " bytes=" + buf.size() + " resources=" + resourceCount + " route=" + routeFor(uri));
    }

    public void reset() {
        delegate = null;
        buffer = null;
        cachedUri = null;
        tooLarge = false;
        debugLogging = false;
        deliveredLogged = false;
        bytesDelivered = 0;
        openedLength = -1;
        milestoneBytes = 1048576L;
        hlsRouted = false;
        route = "system-direct";
    }

    /**
     * Case-insensitive extension test on the last path segment, e.g. /v/Index.M3U8 is true; a uri
     * with no path segment is false.
     */
    public static boolean isPlaylistUri(Uri uri) {
        String last = uri.getLastPathSegment();
        if (last == null) {
            return false;
        }
        String lower = last.toLowerCase(Locale.US);
        return lower.endsWith(".m3u8") || lower.endsWith(".m3u");
    }

    /**
     * A file scheme in any case is labelled local-file-hls-normalized; everything else is
     * system-direct.
     */
    public static String routeFor(Uri uri) {
        return "file".equalsIgnoreCase(uri.getScheme()) ? "local-file-hls-normalized" : "system-direct";
    }
}
