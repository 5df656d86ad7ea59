/*
 * Video asset that builds HLS-capable media for the Flutter video player: both the source factory
 * and the media item derive from the asset url and the normalised stream type. The factory is
 * taken from MediaSources.createSourceBundle, fed with the shared logger and the default buffer
 * monitor, which has no holder and so never waits.
 */
package app.fetch;

import android.content.Context;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import media.MediaSources;
import io.flutter.plugins.videoplayer.VideoAsset;

import java.util.HashMap;

public final class HlsMediaSourceProvider extends VideoAsset {
    public final int streamType;
    public final HashMap headers;
    public final String userAgent;

    public HlsMediaSourceProvider(String uri, int type, HashMap headers, String userAgent) {
        super(uri);
        this.streamType = type;
        this.headers = headers;
        this.userAgent = userAgent;
    }

    @Override
    public MediaSource.Factory getMediaSourceFactory(Context context) {
        String videoUrl = (String) this.assetUrl;
        int streamType = resolveStreamType();
        return (DefaultMediaSourceFactory) MediaSources.createSourceBundle(context, videoUrl, streamType, headers, userAgent, DiagnosticsLogger.shared,
                SegmentBufferMonitor.DEFAULT, null).sourceFactory;
    }

    @Override
    public MediaItem getMediaItem() {
        String videoUrl = (String) this.assetUrl;
        int streamType = resolveStreamType();
        return MediaSources.buildMediaItem(streamType, videoUrl);
    }

    /**
     * Passes 2, 3 and 4 through unchanged and maps everything else, including 0, 1 and
     * out-of-range values such as 7, to 1.
     */
    public int resolveStreamType() {
        switch (streamType - 1) {
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            default:
            case 0:
                return 1;
        }
    }
}
