package app.fetch;

import android.content.Context;
import android.net.Uri;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaSource;

import androidx.media3.exoplayer.rtsp.RtspMediaSource;

import app.foreground.TickCounter;
import com.google.common.collect.ImmutableList;
import app.media.ClipSettings;
import app.media.ItemMetadata;
import app.media.LiveOptions;
import app.media.LiveSettings;
import app.media.LocalSettings;
import app.media.PlaybackItem;
import io.flutter.plugins.videoplayer.VideoAsset;
import app.media.ProtectionOptions;
import app.media.RequestInfo;
import app.source.DefaultSourceFactory;
import app.source.SourceFactory;

import java.util.Collections;
import java.util.List;

/**
 * Playback source built from a URI string. Mode 0 uses DefaultSourceFactory and any other mode
 * uses the media3 RTSP factory.
 */
public final class RtspSourceProvider extends VideoAsset {
    public final int mode;

    public RtspSourceProvider(String str, int idx) {
        super(str);
        this.mode = idx;
    }

    // Both modes build the same item; they differ only in the source factory.
    @Override
    public final MediaItem getMediaItem() {
        switch (this.mode) {
            case 0:
                {
                    // The item has an empty id, no subtitles and default live options.
                    TickCounter counter = new TickCounter();
                    new ProtectionOptions();
                    List list = Collections.EMPTY_LIST;
                    ImmutableList subtitles = ImmutableList.of();
                    LiveOptions liveOptions = new LiveOptions();
                    RequestInfo requestInfo = RequestInfo.EMPTY;
                    Uri parse = Uri.parse((String) this.assetUrl);
                    // Uses the same Long.MIN_VALUE + 1 value that the HLS parser uses for an
                    // unknown duration.
                    LocalSettings local = parse != null ? new LocalSettings(parse, null, null, list, subtitles, -9223372036854775807L) : null;
                    return new PlaybackItem("", new ClipSettings(counter), local, new LiveSettings(liveOptions), ItemMetadata.EMPTY, requestInfo);
                }
            default:
                {
                    TickCounter counter = new TickCounter();
                    new ProtectionOptions();
                    List list = Collections.EMPTY_LIST;
                    ImmutableList subtitles = ImmutableList.of();
                    LiveOptions liveOptions = new LiveOptions();
                    RequestInfo requestInfo = RequestInfo.EMPTY;
                    Uri parse2 = Uri.parse((String) this.assetUrl);
                    LocalSettings local = parse2 != null ? new LocalSettings(parse2, null, null, list, subtitles, -9223372036854775807L) : null;
                    return new PlaybackItem("", new ClipSettings(counter), local, new LiveSettings(liveOptions), ItemMetadata.EMPTY, requestInfo);
                }
        }
    }

    @Override
    public final MediaSource.Factory getMediaSourceFactory(Context context) {
        switch (this.mode) {
            case 0:
                return new DefaultSourceFactory(context);
            default:
                return new RtspMediaSource.Factory();
        }
    }
}
