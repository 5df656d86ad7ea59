/*
 * Stand-in for media3's androidx.media3.common.MediaItem, written for this project: only the
 * members the app's code calls (media3 is not served here). The constructors the app's code calls
 * directly (inlined by its build) are public here, LocalConfiguration with the six arguments the
 * app passes.
 */
package androidx.media3.common;

import android.net.Uri;
import androidx.annotation.Nullable;
import com.google.common.collect.ImmutableList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class MediaItem {
  public static final String DEFAULT_MEDIA_ID = "";
  public static final MediaItem EMPTY = new Builder().build();

  public static MediaItem fromUri(String uri) {
    return new Builder().setUri(uri).build();
  }

  public static MediaItem fromUri(Uri uri) {
    return new Builder().setUri(uri).build();
  }

  public final String mediaId;
  @Nullable public final LocalConfiguration localConfiguration;
  public final LiveConfiguration liveConfiguration;
  public final MediaMetadata mediaMetadata;
  public final ClippingProperties clippingConfiguration;
  public final RequestMetadata requestMetadata;

  public MediaItem(String mediaId, ClippingProperties clippingConfiguration,
      @Nullable LocalConfiguration localConfiguration, LiveConfiguration liveConfiguration,
      MediaMetadata mediaMetadata, RequestMetadata requestMetadata) {
    this.mediaId = mediaId;
    this.localConfiguration = localConfiguration;
    this.liveConfiguration = liveConfiguration;
    this.mediaMetadata = mediaMetadata;
    this.clippingConfiguration = clippingConfiguration;
    this.requestMetadata = requestMetadata;
  }

  /**
   * Copies only the media ID, URI and MIME type. Media3's buildUpon also carries over clipping,
   * live configuration, metadata and the other settings, which here fall back to defaults on
   * build.
   */
  public Builder buildUpon() {
    Builder builder = new Builder();
    builder.mediaId = mediaId;
    builder.uri = localConfiguration != null ? localConfiguration.uri : null;
    builder.mimeType = localConfiguration != null ? localConfiguration.mimeType : null;
    return builder;
  }

  /**
   * Compares only the media ID and the local configuration. Media3 also compares the clipping,
   * live, metadata and request settings.
   */
  @Override
  public boolean equals(@Nullable Object obj) {
    if (!(obj instanceof MediaItem)) {
      return false;
    }
    MediaItem other = (MediaItem) obj;
    return mediaId.equals(other.mediaId) && Objects.equals(localConfiguration, other.localConfiguration);
  }

  @Override
  public int hashCode() {
    return 31 * mediaId.hashCode() + (localConfiguration != null ? localConfiguration.hashCode() : 0);
  }

  public static final class Builder {
    @Nullable private String mediaId;
    @Nullable private Uri uri;
    @Nullable private String mimeType;

    public Builder setMediaId(String mediaId) {
      this.mediaId = mediaId;
      return this;
    }

    public Builder setUri(@Nullable String uri) {
      return setUri(uri == null ? null : Uri.parse(uri));
    }

    public Builder setUri(@Nullable Uri uri) {
      this.uri = uri;
      return this;
    }

    public Builder setMimeType(@Nullable String mimeType) {
      this.mimeType = mimeType;
      return this;
    }

    public MediaItem build() {
      LocalConfiguration localConfiguration = uri != null
          ? new LocalConfiguration(uri, mimeType, null, Collections.emptyList(), ImmutableList.of(), C.TIME_UNSET)
          : null;
      return new MediaItem(mediaId != null ? mediaId : DEFAULT_MEDIA_ID,
          new ClippingProperties(new ClippingConfiguration.Builder()), localConfiguration,
          new LiveConfiguration(new LiveConfiguration.Builder()), MediaMetadata.EMPTY, RequestMetadata.EMPTY);
    }
  }

  public static final class DrmConfiguration {
    public static final class Builder {
      public Builder() {}
    }
  }

  public static final class SubtitleConfiguration {}

  public static final class LocalConfiguration {
    public final Uri uri;
    @Nullable public final String mimeType;
    @Nullable public final DrmConfiguration drmConfiguration;
    public final List<Object> streamKeys;
    public final ImmutableList<SubtitleConfiguration> subtitleConfigurations;
    public final long imageDurationMs;

    @SuppressWarnings("unchecked")
    public LocalConfiguration(Uri uri, @Nullable String mimeType, @Nullable DrmConfiguration drmConfiguration,
        List<?> streamKeys, ImmutableList<SubtitleConfiguration> subtitleConfigurations, long imageDurationMs) {
      this.uri = uri;
      this.mimeType = mimeType;
      this.drmConfiguration = drmConfiguration;
      this.streamKeys = (List<Object>) streamKeys;
      this.subtitleConfigurations = subtitleConfigurations;
      this.imageDurationMs = imageDurationMs;
    }

    /**
     * Only the URI and MIME type count here. Media3 also compares DRM settings, stream keys,
     * subtitles and the other local fields.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
      if (!(obj instanceof LocalConfiguration)) {
        return false;
      }
      LocalConfiguration other = (LocalConfiguration) obj;
      return uri.equals(other.uri) && Objects.equals(mimeType, other.mimeType);
    }

    @Override
    public int hashCode() {
      return 31 * uri.hashCode() + (mimeType == null ? 0 : mimeType.hashCode());
    }
  }

  public static final class LiveConfiguration {
    public static final LiveConfiguration UNSET = new LiveConfiguration(new Builder());

    public final long targetOffsetMs;
    public final long minOffsetMs;
    public final long maxOffsetMs;
    public final float minPlaybackSpeed;
    public final float maxPlaybackSpeed;

    public LiveConfiguration(Builder builder) {
      this.targetOffsetMs = builder.targetOffsetMs;
      this.minOffsetMs = builder.minOffsetMs;
      this.maxOffsetMs = builder.maxOffsetMs;
      this.minPlaybackSpeed = builder.minPlaybackSpeed;
      this.maxPlaybackSpeed = builder.maxPlaybackSpeed;
    }

    public static final class Builder {
      public long targetOffsetMs = C.TIME_UNSET;
      public long minOffsetMs = C.TIME_UNSET;
      public long maxOffsetMs = C.TIME_UNSET;
      public float minPlaybackSpeed = -Float.MAX_VALUE;
      public float maxPlaybackSpeed = -Float.MAX_VALUE;

      public Builder() {}

      public LiveConfiguration build() {
        return new LiveConfiguration(this);
      }
    }
  }

  public static class ClippingConfiguration {
    public final long startPositionMs;
    public final long endPositionMs;

    ClippingConfiguration(Builder builder) {
      this.startPositionMs = builder.startPositionMs;
      this.endPositionMs = builder.endPositionMs;
    }

    public static final class Builder {
      public long startPositionMs;
      private long endPositionMs = C.TIME_END_OF_SOURCE;

      public Builder() {}

      /**
       * There is no argument check here. Media3 rejects a value that is negative and not
       * C.TIME_END_OF_SOURCE.
       */
      public Builder setEndPositionMs(long endPositionMs) {
        this.endPositionMs = endPositionMs;
        return this;
      }

      public ClippingProperties buildClippingProperties() {
        return new ClippingProperties(this);
      }
    }
  }

  public static final class ClippingProperties extends ClippingConfiguration {
    public ClippingProperties(ClippingConfiguration.Builder builder) {
      super(builder);
    }
  }

  public static final class RequestMetadata {
    public static final RequestMetadata EMPTY = new RequestMetadata();

    private RequestMetadata() {}
  }
}
