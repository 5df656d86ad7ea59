/*
 * Video asset for a URL string whose mode chooses how the player builds the media source.
 * getMediaItem wraps the URL in a MediaItem with default clipping and live settings and empty
 * metadata. getMediaSourceFactory returns the library's default factory for mode 0 and an
 * RTSP-only factory for any other mode.
 */
package app.fetch;

import android.content.Context;
import android.net.Uri;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaSource;

import androidx.media3.exoplayer.rtsp.RtspMediaSource;

import androidx.media3.common.MediaItem.ClippingConfiguration;
import com.google.common.collect.ImmutableList;
import androidx.media3.common.MediaItem.ClippingProperties;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MediaItem.LiveConfiguration;
import androidx.media3.common.MediaItem.LocalConfiguration;
import androidx.media3.common.MediaItem.RequestMetadata;
import io.flutter.plugins.videoplayer.VideoAsset;
import androidx.media3.common.MediaItem.DrmConfiguration;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.Collections;
import java.util.List;

public final class RtspSourceProvider extends VideoAsset {
    /**
     * Set once at construction; getMediaItem and getMediaSourceFactory both switch on it.
     */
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
                    ClippingConfiguration.Builder counter = new ClippingConfiguration.Builder();
                    new DrmConfiguration.Builder();
                    // No stream keys or subtitle configurations are attached.
                    List list = Collections.EMPTY_LIST;
                    ImmutableList subtitles = ImmutableList.of();
                    LiveConfiguration.Builder liveOptions = new LiveConfiguration.Builder();
                    RequestMetadata requestInfo = RequestMetadata.EMPTY;
                    // Uri.parse builds a Uri from the string as given, without checking its
                    // syntax.
                    Uri parse = Uri.parse((String) this.assetUrl);
                    // Only the URI, the two empty lists and the final long are set, and the two
                    // parameters after the URI stay null.
                    LocalConfiguration local = parse != null ? new LocalConfiguration(parse, null, null, list, subtitles, -9223372036854775807L) : null;
                    // The media id is an empty string, and the clipping and live settings come
                    // from unmodified builders, so they hold the library defaults.
                    return new MediaItem("", new ClippingProperties(counter), local, new LiveConfiguration(liveOptions), MediaMetadata.EMPTY, requestInfo);
                }
            default:
                {
                    ClippingConfiguration.Builder counter = new ClippingConfiguration.Builder();
                    new DrmConfiguration.Builder();
                    List list = Collections.EMPTY_LIST;
                    ImmutableList subtitles = ImmutableList.of();
                    LiveConfiguration.Builder liveOptions = new LiveConfiguration.Builder();
                    RequestMetadata requestInfo = RequestMetadata.EMPTY;
                    Uri parse2 = Uri.parse((String) this.assetUrl);
                    LocalConfiguration local = parse2 != null ? new LocalConfiguration(parse2, null, null, list, subtitles, -9223372036854775807L) : null;
                    return new MediaItem("", new ClippingProperties(counter), local, new LiveConfiguration(liveOptions), MediaMetadata.EMPTY, requestInfo);
                }
        }
    }

    @Override
    public final MediaSource.Factory getMediaSourceFactory(Context context) {
        // DefaultMediaSourceFactory picks the source type from the item itself, while
        // RtspMediaSource.Factory treats every item as an RTSP stream.
        switch (this.mode) {
            case 0:
                return new DefaultMediaSourceFactory(context);
            default:
                return new RtspMediaSource.Factory();
        }
    }
}
