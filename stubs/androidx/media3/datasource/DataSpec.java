/*
 * Stand-in for media3's androidx.media3.datasource.DataSpec, written for this project: only the
 * members the app's code calls (media3 is not served here).
 */
package androidx.media3.datasource;

import android.net.Uri;
import androidx.annotation.Nullable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DataSpec {
  public static final int HTTP_METHOD_GET = 1;
  public static final int HTTP_METHOD_POST = 2;
  public static final int HTTP_METHOD_HEAD = 3;
  public static final int FLAG_ALLOW_GZIP = 1;
  public static final int FLAG_MIGHT_NOT_USE_FULL_NETWORK_SPEED = 1 << 3;

  public final Uri uri;
  public final long uriPositionOffset;
  public final int httpMethod;
  @Nullable public final byte[] httpBody;
  public final Map<String, String> httpRequestHeaders;
  public final long position;
  public final long length;
  @Nullable public final String key;
  public final int flags;
  @Nullable public final Object customData;

  public DataSpec(Uri uri) {
    this(uri, 0, HTTP_METHOD_GET, null, Collections.emptyMap(), 0, C_LENGTH_UNSET, null, 0, null);
  }

  /** media3's deprecated public constructor. */
  public DataSpec(Uri uri, int httpMethod, @Nullable byte[] httpBody, Map<String, String> httpRequestHeaders,
      long position, long length, @Nullable String key, int flags) {
    this(uri, 0, httpMethod, httpBody, httpRequestHeaders, position, length, key, flags, null);
  }

  private static final long C_LENGTH_UNSET = -1;

  private DataSpec(Uri uri, long uriPositionOffset, int httpMethod, @Nullable byte[] httpBody,
      Map<String, String> httpRequestHeaders, long position, long length, @Nullable String key, int flags,
      @Nullable Object customData) {
    // Only a null uri is rejected here, as a NullPointerException even when Builder.build() is the
    // caller. media3 throws IllegalStateException from build() for a missing uri. Its constructor
    // also rejects a negative position and any length that is neither positive nor unset. This
    // stub accepts those values and passes them on to the DataSources.
    if (uri == null) {
      throw new NullPointerException("The uri must be set.");
    }
    this.uri = uri;
    this.uriPositionOffset = uriPositionOffset;
    this.httpMethod = httpMethod;
    this.httpBody = httpBody != null && httpBody.length != 0 ? httpBody : null;
    this.httpRequestHeaders = Collections.unmodifiableMap(new HashMap<>(httpRequestHeaders));
    this.position = position;
    this.length = length;
    this.key = key;
    this.flags = flags;
    this.customData = customData;
  }

  public boolean isFlagSet(int flag) {
    return (flags & flag) == flag;
  }

  public static String getStringForHttpMethod(int httpMethod) {
    switch (httpMethod) {
      case HTTP_METHOD_GET:
        return "GET";
      case HTTP_METHOD_POST:
        return "POST";
      case HTTP_METHOD_HEAD:
        return "HEAD";
      default:
        throw new IllegalStateException();
    }
  }

  public String getHttpMethodString() {
    return getStringForHttpMethod(httpMethod);
  }

  public Builder buildUpon() {
    return new Builder(this);
  }

  public DataSpec subrange(long offset) {
    return subrange(offset, length == C_LENGTH_UNSET ? C_LENGTH_UNSET : length - offset);
  }

  public DataSpec subrange(long offset, long length) {
    if (offset == 0 && this.length == length) {
      return this;
    }
    return new DataSpec(uri, uriPositionOffset, httpMethod, httpBody, httpRequestHeaders, position + offset,
        length, key, flags, customData);
  }

  public DataSpec withUri(Uri uri) {
    return new DataSpec(uri, uriPositionOffset, httpMethod, httpBody, httpRequestHeaders, position, length, key,
        flags, customData);
  }

  @Override
  public String toString() {
    return "DataSpec[" + getHttpMethodString() + " " + uri + ", " + position + ", " + length + ", " + key + ", "
        + flags + "]";
  }

  /** Builds a DataSpec. Its fields are public here because the app's code sets them directly. */
  public static final class Builder {
    @Nullable public Uri uri;
    public long uriPositionOffset;
    public int httpMethod;
    @Nullable public byte[] httpBody;
    public Map<String, String> httpRequestHeaders;
    public long position;
    public long length;
    @Nullable public String key;
    public int flags;
    @Nullable public Object customData;

    public Builder() {
      httpMethod = HTTP_METHOD_GET;
      httpRequestHeaders = Collections.emptyMap();
      length = C_LENGTH_UNSET;
    }

    private Builder(DataSpec dataSpec) {
      uri = dataSpec.uri;
      uriPositionOffset = dataSpec.uriPositionOffset;
      httpMethod = dataSpec.httpMethod;
      httpBody = dataSpec.httpBody;
      httpRequestHeaders = dataSpec.httpRequestHeaders;
      position = dataSpec.position;
      length = dataSpec.length;
      key = dataSpec.key;
      flags = dataSpec.flags;
      customData = dataSpec.customData;
    }

    public Builder setUri(Uri uri) {
      this.uri = uri;
      return this;
    }

    public Builder setHttpRequestHeaders(Map<String, String> httpRequestHeaders) {
      this.httpRequestHeaders = httpRequestHeaders;
      return this;
    }

    public Builder setPosition(long position) {
      this.position = position;
      return this;
    }

    public Builder setLength(long length) {
      this.length = length;
      return this;
    }

    public DataSpec build() {
      return new DataSpec(uri, uriPositionOffset, httpMethod, httpBody, httpRequestHeaders, position, length, key,
          flags, customData);
    }
  }
}
