package media;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import app.fetch.CancelScope;
import app.fetch.DiagnosticsLogger;
import app.fetch.HlsPlaylistParser;
import app.fetch.HttpRequestHelper;
import app.fetch.SegmentBufferMonitor;

import foreground.ErrorRelay;

import gate.RequestGate;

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
     * agent from the argument, else from the headers); HLS goes through the playlist-normalizing
     * data source, whose segment reads wait on bufferMonitor. The bundle also carries the cancel
     * scope of the source's requests and the request gate (null without a node-probe context).
     */
    public static Components createSourceBundle(Context context, String url, int sourceType, Map headers, String userAgent,
            DiagnosticsLogger diagnostics, SegmentBufferMonitor bufferMonitor, RequestGate requestGate) {
        DataSource.Factory http = HttpRequestHelper.createDataSource(
                HttpRequestHelper.buildClient(HttpRequestHelper.DEFAULT_CLIENT, headers, userAgent), headers, userAgent);
        DataSource.Factory dataSourceFactory = sourceType == 4
                ? new ErrorRelay(http, Uri.parse(url), new HlsPlaylistParser(), diagnostics, bufferMonitor)
                : http;
        return new Components(new DefaultMediaSourceFactory(dataSourceFactory), new CancelScope(), requestGate, null);
    }
}
