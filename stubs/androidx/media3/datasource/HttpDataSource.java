/*
 * Stand-in for media3's androidx.media3.datasource.HttpDataSource, written for this project: only
 * the members the app's code calls (media3 is not served here).
 */
package androidx.media3.datasource;

import androidx.annotation.Nullable;
import androidx.media3.common.PlaybackException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike media3's HttpDataSource, this interface declares no setRequestProperty,
 * clearRequestProperty, clearAllRequestProperties or getResponseCode, so callers typed only as
 * HttpDataSource cannot reach them.
 */
public interface HttpDataSource extends DataSource {

  /**
   * media3's Factory also declares setDefaultRequestProperties; here only the concrete factories
   * have it.
   */
  interface Factory extends DataSource.Factory {
    @Override
    HttpDataSource createDataSource();
  }

  /** Request properties, kept with a lazily made snapshot (the app's code reaches both fields). */
  final class RequestProperties {
    public final Map<String, String> requestProperties;
    @Nullable public Map<String, String> requestPropertiesSnapshot;

    public RequestProperties() {
      requestProperties = new HashMap<>();
    }

    public synchronized void set(String name, String value) {
      requestPropertiesSnapshot = null;
      requestProperties.put(name, value);
    }

    public synchronized void clearAndSet(Map<String, String> properties) {
      requestPropertiesSnapshot = null;
      requestProperties.clear();
      requestProperties.putAll(properties);
    }

    public synchronized Map<String, String> getSnapshot() {
      if (requestPropertiesSnapshot == null) {
        requestPropertiesSnapshot = Collections.unmodifiableMap(new HashMap<>(requestProperties));
      }
      return requestPropertiesSnapshot;
    }
  }

  class HttpDataSourceException extends DataSourceException {
    public static final int TYPE_OPEN = 1;
    public static final int TYPE_READ = 2;
    public static final int TYPE_CLOSE = 3;

    public final int type;
    public final DataSpec dataSpec;

    public static HttpDataSourceException createForIOException(IOException cause, DataSpec dataSpec, int type) {
      int errorCode;
      String message = cause.getMessage();
      if (cause instanceof SocketTimeoutException) {
        errorCode = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
      } else if (cause instanceof InterruptedIOException) {
        errorCode = PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK;
      } else if (message != null && message.toLowerCase(java.util.Locale.US).matches("cleartext.*not permitted.*")) {
        errorCode = PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED;
      } else {
        errorCode = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
      }
      return errorCode == PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED
          ? new CleartextNotPermittedException(cause, dataSpec)
          : new HttpDataSourceException(cause, dataSpec, errorCode, type);
    }

    public HttpDataSourceException(DataSpec dataSpec, int errorCode, int type) {
      super(assignErrorCode(errorCode, type));
      this.dataSpec = dataSpec;
      this.type = type;
    }

    public HttpDataSourceException(String message, DataSpec dataSpec, int errorCode, int type) {
      super(message, assignErrorCode(errorCode, type));
      this.dataSpec = dataSpec;
      this.type = type;
    }

    public HttpDataSourceException(IOException cause, DataSpec dataSpec, int errorCode, int type) {
      super(cause, assignErrorCode(errorCode, type));
      this.dataSpec = dataSpec;
      this.type = type;
    }

    public HttpDataSourceException(String message, @Nullable IOException cause, DataSpec dataSpec, int errorCode,
        int type) {
      super(message, cause, assignErrorCode(errorCode, type));
      this.dataSpec = dataSpec;
      this.type = type;
    }

    private static int assignErrorCode(int errorCode, int type) {
      return errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED && type == TYPE_OPEN
          ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
          : errorCode;
    }
  }

  final class CleartextNotPermittedException extends HttpDataSourceException {
    public CleartextNotPermittedException(IOException cause, DataSpec dataSpec) {
      super("Cleartext HTTP traffic not permitted. See"
              + " https://developer.android.com/guide/topics/media/issues/cleartext-not-permitted",
          cause, dataSpec, PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED, TYPE_OPEN);
    }
  }

  final class InvalidContentTypeException extends HttpDataSourceException {
    public final String contentType;

    public InvalidContentTypeException(String contentType, DataSpec dataSpec) {
      super("Invalid content type: " + contentType, dataSpec, PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
          TYPE_OPEN);
      this.contentType = contentType;
    }
  }

  final class InvalidResponseCodeException extends HttpDataSourceException {
    public final int responseCode;
    @Nullable public final String responseMessage;
    public final Map<String, List<String>> headerFields;
    public final byte[] responseBody;

    public InvalidResponseCodeException(int responseCode, @Nullable String responseMessage, @Nullable IOException cause,
        Map<String, List<String>> headerFields, DataSpec dataSpec, byte[] responseBody) {
      super("Response code: " + responseCode, cause, dataSpec, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
          TYPE_OPEN);
      this.responseCode = responseCode;
      this.responseMessage = responseMessage;
      this.headerFields = headerFields;
      this.responseBody = responseBody;
    }
  }
}
