/*
 * Stand-in for media3's androidx.media3.datasource.DefaultHttpDataSource, written for this project
 * (media3 is not served here): real HTTP through HttpURLConnection, the DataSpec's range and headers
 * honoured, InvalidResponseCodeException on a status outside 2xx.
 */
package androidx.media3.datasource;

import android.net.Uri;
import androidx.annotation.Nullable;
import androidx.media3.common.PlaybackException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultHttpDataSource extends BaseDataSource implements HttpDataSource {
  public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8 * 1000;
  public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8 * 1000;

  public static final class Factory implements HttpDataSource.Factory {
    private final RequestProperties defaultRequestProperties = new RequestProperties();
    @Nullable private String userAgent;

    public Factory setUserAgent(@Nullable String userAgent) {
      this.userAgent = userAgent;
      return this;
    }

    public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
      this.defaultRequestProperties.clearAndSet(defaultRequestProperties);
      return this;
    }

    @Override
    public DefaultHttpDataSource createDataSource() {
      return new DefaultHttpDataSource(userAgent, defaultRequestProperties);
    }
  }

  @Nullable private final String userAgent;
  private final RequestProperties defaultRequestProperties;
  @Nullable private DataSpec dataSpec;
  @Nullable private HttpURLConnection connection;
  @Nullable private InputStream inputStream;
  private boolean opened;
  private long bytesToRead;
  private long bytesRead;

  private DefaultHttpDataSource(@Nullable String userAgent, RequestProperties defaultRequestProperties) {
    super(true);
    this.userAgent = userAgent;
    this.defaultRequestProperties = defaultRequestProperties;
  }

  @Override
  @Nullable
  public Uri getUri() {
    if (connection != null) {
      return Uri.parse(connection.getURL().toString());
    }
    return dataSpec == null ? null : dataSpec.uri;
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    if (connection == null) {
      return Collections.emptyMap();
    }
    Map<String, List<String>> headers = new HashMap<>(connection.getHeaderFields());
    headers.remove(null);
    return headers;
  }

  @Override
  public long open(DataSpec dataSpec) throws HttpDataSourceException {
    this.dataSpec = dataSpec;
    bytesRead = 0;
    transferInitializing(dataSpec);
    int responseCode;
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
      this.connection = connection;
      connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);
      connection.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS);
      Map<String, String> headers = new HashMap<>(defaultRequestProperties.getSnapshot());
      headers.putAll(dataSpec.httpRequestHeaders);
      for (Map.Entry<String, String> header : headers.entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
      if (!(dataSpec.position == 0 && dataSpec.length == -1)) {
        String range = "bytes=" + dataSpec.position + "-";
        if (dataSpec.length != -1) {
          range += dataSpec.position + dataSpec.length - 1;
        }
        connection.setRequestProperty("Range", range);
      }
      if (userAgent != null) {
        connection.setRequestProperty("User-Agent", userAgent);
      }
      // Identity is asked for even when the DataSpec sets FLAG_ALLOW_GZIP; media3's
      // DefaultHttpDataSource asks for gzip in that case.
      connection.setRequestProperty("Accept-Encoding", "identity");
      connection.setRequestMethod(dataSpec.getHttpMethodString());
      if (dataSpec.httpBody != null) {
        connection.setDoOutput(true);
        connection.getOutputStream().write(dataSpec.httpBody);
      }
      connection.connect();
      responseCode = connection.getResponseCode();
    } catch (IOException e) {
      closeConnectionQuietly();
      throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
    }
    HttpURLConnection connection = this.connection;
    // Every 416 throws here. media3 instead opens a 416 whose Content-Range document size equals
    // the requested position as an empty range, as OkHttpDataSource in this project does.
    if (responseCode < 200 || responseCode > 299) {
      Map<String, List<String>> headers = getResponseHeaders();
      byte[] body;
      try {
        InputStream errorStream = connection.getErrorStream();
        body = errorStream != null ? readAll(errorStream) : new byte[0];
      } catch (IOException e) {
        body = new byte[0];
      }
      String message = null;
      try {
        message = connection.getResponseMessage();
      } catch (IOException ignored) {
        // Kept null.
      }
      closeConnectionQuietly();
      IOException cause = responseCode == 416
          ? new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
          : null;
      throw new InvalidResponseCodeException(responseCode, message, cause, headers, dataSpec, body);
    }
    long bytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
    if (dataSpec.length != -1) {
      bytesToRead = dataSpec.length;
    } else {
      long contentLength = connection.getContentLengthLong();
      bytesToRead = contentLength != -1 ? contentLength - bytesToSkip : -1;
    }
    try {
      inputStream = connection.getInputStream();
      // Skipped bytes go through InputStream.skip before transferStarted and are not reported to
      // listeners. media3 starts the transfer first and reads the skipped bytes, reporting them
      // through bytesTransferred.
      while (bytesToSkip > 0) {
        long skipped = inputStream.skip(bytesToSkip);
        if (skipped <= 0) {
          throw new HttpDataSourceException(dataSpec, PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE,
              HttpDataSourceException.TYPE_OPEN);
        }
        bytesToSkip -= skipped;
      }
    } catch (IOException e) {
      closeConnectionQuietly();
      if (e instanceof HttpDataSourceException) {
        throw (HttpDataSourceException) e;
      }
      throw new HttpDataSourceException(e, dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
          HttpDataSourceException.TYPE_OPEN);
    }
    opened = true;
    transferStarted(dataSpec);
    return bytesToRead;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
    if (length == 0) {
      return 0;
    }
    try {
      if (bytesToRead != -1) {
        long remaining = bytesToRead - bytesRead;
        if (remaining == 0) {
          return -1;
        }
        length = (int) Math.min(length, remaining);
      }
      int read = inputStream.read(buffer, offset, length);
      if (read == -1) {
        return -1;
      }
      bytesRead += read;
      bytesTransferred(read);
      return read;
    } catch (IOException e) {
      throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_READ);
    }
  }

  @Override
  public void close() {
    closeConnectionQuietly();
    if (opened) {
      opened = false;
      transferEnded();
    }
    connection = null;
    dataSpec = null;
  }

  private void closeConnectionQuietly() {
    try {
      if (inputStream != null) {
        inputStream.close();
      }
    } catch (IOException ignored) {
      // Nothing to do.
    }
    inputStream = null;
    if (connection != null) {
      connection.disconnect();
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
