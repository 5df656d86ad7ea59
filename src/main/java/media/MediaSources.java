package media;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import app.fetch.CancelScope;
import app.fetch.DiagnosticsLogger;
import app.fetch.DiscoveryOwner;
import app.fetch.HlsPlaylistParser;
import app.fetch.HlsRefreshingDataSource;
import app.fetch.HttpRequestHelper;
import app.fetch.RequestRacer;
import app.fetch.SegmentBufferMonitor;
import app.fetch.SegmentPrefetcher;
import app.fetch.StreamSourceResolver;

import foreground.ErrorRelay;

import gate.RequestGate;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import support.Components;

/**
 * The media-source layer of the exo backend and of the video_player asset (HlsMediaSourceProvider).
 * Source types: 1 any (the MIME type is left to the player), 2 SmoothStreaming, 3 DASH, 4 HLS.
 */
public final class MediaSources {
    private MediaSources() {
    }

    public static MediaItem buildMediaItem(int sourceType, String url) {
        MediaItem.Builder builder = new MediaItem.Builder().setUri(url);
        if (sourceType == 2) {
            builder.setMimeType(MimeTypes.APPLICATION_SS);
        } else if (sourceType == 3) {
            builder.setMimeType(MimeTypes.APPLICATION_MPD);
        } else if (sourceType == 4) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        return builder.build();
    }

    /**
     * Media is read through the app's OkHttp layer with the request's headers and user agent (the
     * agent from the argument, else from the headers). An HLS stream over http(s) with a request
     * gate (an open with node-probe ids) reads through the refreshing HLS source, whose requests
     * race across the stream's nodes and report their node probes to the gate, and whose VOD
     * segments are prefetched. Other HLS goes through the playlist-normalizing data source. Segment
     * reads of both wait on bufferMonitor. The bundle also carries the cancel scope of the source's
     * requests and the request gate (null without a node-probe context).
     */
    public static Components createSourceBundle(Context context, String url, int sourceType, Map headers, String userAgent,
            DiagnosticsLogger diagnostics, SegmentBufferMonitor bufferMonitor, RequestGate requestGate) {
        DataSource.Factory http = HttpRequestHelper.createDataSource(
                HttpRequestHelper.buildClient(HttpRequestHelper.DEFAULT_CLIENT, headers, userAgent), headers, userAgent);
        Uri uri = Uri.parse(url);
        DataSource.Factory dataSourceFactory = http;
        if (sourceType == 4 && requestGate != null
                && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
            dataSourceFactory = new RacingHlsFactory(uri, new HashMap(headers),
                    HttpRequestHelper.resolveUserAgent(userAgent, headers), requestGate, diagnostics, bufferMonitor);
        } else if (sourceType == 4) {
            dataSourceFactory = new ErrorRelay(http, uri, new HlsPlaylistParser(), diagnostics, bufferMonitor);
        }
        return new Components(new DefaultMediaSourceFactory(dataSourceFactory), new CancelScope(), requestGate, null);
    }

    /**
     * Makes the refreshing HLS sources of one bundle. They share one playlist state, racer and
     * prefetcher, made at the first open on the player's loader thread, since resolving the stream's
     * host is network I/O.
     */
    static final class RacingHlsFactory implements DataSource.Factory {
        final Uri uri;
        final HashMap headers;
        final String userAgent;
        final RequestGate requestGate;
        final DiagnosticsLogger diagnostics;
        final SegmentBufferMonitor bufferMonitor;
        final HlsPlaylistParser playlists = new HlsPlaylistParser();
        // No resolver URLs come with the open, so nothing is refreshed (StreamSourceResolver).
        final StreamSourceResolver resolver = new StreamSourceResolver(Collections.emptyList(), Collections.emptyMap(),
                false, null, Collections.emptyMap());
        RequestRacer racer;
        SegmentPrefetcher prefetcher;

        RacingHlsFactory(Uri uri, HashMap headers, String userAgent, RequestGate requestGate,
                DiagnosticsLogger diagnostics, SegmentBufferMonitor bufferMonitor) {
            this.uri = uri;
            this.headers = headers;
            this.userAgent = userAgent;
            this.requestGate = requestGate;
            this.diagnostics = diagnostics;
            this.bufferMonitor = bufferMonitor;
        }

        @Override
        public synchronized DataSource createDataSource() {
            if (racer == null) {
                // The nodes are the addresses the stream's host resolves to (FetchConfig connects to
                // each); with none, each request goes through the racer's rescue node. 7 permits: the
                // prefetcher's three workers and the foreground load over the rescue reserve of 3;
                // 5 racers (RequestRacer's comment); 262144 probe bytes (PigeonHandler's node-probe
                // check); 20000 ms, RequestRacer's floor and FetchConfig's read timeout.
                ArrayList<String> nodes = new ArrayList<>();
                try {
                    for (InetAddress address : InetAddress.getAllByName(uri.getHost())) {
                        nodes.add(address.getHostAddress());
                    }
                } catch (UnknownHostException e) {
                    nodes.clear();
                }
                racer = new RequestRacer(new DiscoveryOwner(nodes, 7, true, 5, 262144), 20000, new O2.l_2(1, requestGate));
                // Lookahead 3 and the 24 MiB cap (SegmentPrefetcher's comments).
                prefetcher = new SegmentPrefetcher(racer, 3, 25165824);
            }
            return new HlsRefreshingDataSource(uri, resolver, racer, prefetcher, headers, playlists, userAgent, true,
                    diagnostics, bufferMonitor);
        }
    }
}
