/*
 * Stand-in for media3's androidx.media3.datasource.okhttp.OkHttpDataSource, written for this
 * project: only the members the app's code calls (media3 is not served here). It does real HTTP
 * through the OkHttp Call.Factory it is given, honours the DataSpec's range and headers, and throws
 * InvalidResponseCodeException on a status outside 2xx. The app's build has the three-argument
 * constructor used below.
 */
package androidx.media3.datasource.okhttp;

import android.net.Uri;
import androidx.annotation.Nullable;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpDataSource extends BaseDataSource implements HttpDataSource {

  public static final class Factory implements HttpDataSource.Factory {
    public final RequestProperties defaultRequestProperties;
    public final Call.Factory callFactory;
    @Nullable public String userAgent;
    @Nullable public TransferListener transferListener;

    public Factory(Call.Factory callFactory) {
      this.callFactory = callFactory;
      this.defaultRequestProperties = new RequestProperties();
    }

    public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
      this.defaultRequestProperties.clearAndSet(defaultRequestProperties);
      return this;
    }

    public Factory setUserAgent(@Nullable String userAgent) {
      this.userAgent = userAgent;
      return this;
    }

    public Factory setTransferListener(@Nullable TransferListener transferListener) {
      this.transferListener = transferListener;
      return this;
    }

    @Override
    public OkHttpDataSource createDataSource() {
      OkHttpDataSource dataSource = new OkHttpDataSource(callFactory, userAgent, defaultRequestProperties);
      if (transferListener != null) {
        dataSource.addTransferListener(transferListener);
      }
      return dataSource;
    }
  }

  private final Call.Factory callFactory;
  private final RequestProperties requestProperties;
  @Nullable private final String userAgent;
  @Nullable private final RequestProperties defaultRequestProperties;

  @Nullable private DataSpec dataSpec;
  @Nullable private Response response;
  @Nullable private InputStream responseByteStream;
  private boolean connectionEstablished;
  private long bytesToRead;
  private long bytesRead;

  public OkHttpDataSource(Call.Factory callFactory, @Nullable String userAgent,
      @Nullable RequestProperties defaultRequestProperties) {
    super(/* isNetwork= */ true);
    this.callFactory = callFactory;
    this.userAgent = userAgent;
    this.defaultRequestProperties = defaultRequestProperties;
    this.requestProperties = new RequestProperties();
  }

  @Override
  @Nullable
  public Uri getUri() {
    if (response != null) {
      return Uri.parse(response.request().url().toString());
    }
    return dataSpec == null ? null : dataSpec.uri;
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    return response == null ? Collections.emptyMap() : response.headers().toMultimap();
  }

  @Override
  public long open(DataSpec dataSpec) throws HttpDataSourceException {
    this.dataSpec = dataSpec;
    bytesRead = 0;
    bytesToRead = 0;
    transferInitializing(dataSpec);

    Request request = makeRequest(dataSpec);
    Response response;
    ResponseBody responseBody;
    Call call = callFactory.newCall(request);
    try {
      // media3 runs the call through enqueue and a future, so interrupting the opening thread
      // cancels the call and raises InterruptedIOException. Here execute() blocks until OkHttp
      // returns or fails on its own.
      this.response = call.execute();
      response = this.response;
      responseBody = response.body();
      responseByteStream = responseBody.byteStream();
    } catch (IOException e) {
      closeConnectionQuietly();
      throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
    }

    // No content-type predicate exists in this stub, so open never throws
    // InvalidContentTypeException. media3 applies one when its factory is given it.
    int responseCode = response.code();
    if (!response.isSuccessful()) {
      Map<String, List<String>> headers = response.headers().toMultimap();
      if (responseCode == 416) {
        long documentSize = documentSizeOf(response.header("Content-Range"));
        if (dataSpec.position == documentSize) {
          connectionEstablished = true;
          transferStarted(dataSpec);
          return dataSpec.length != -1 ? dataSpec.length : 0;
        }
      }
      byte[] errorResponseBody;
      try {
        errorResponseBody = readAll(responseByteStream);
      } catch (IOException e) {
        errorResponseBody = new byte[0];
      }
      closeConnectionQuietly();
      IOException cause = responseCode == 416
          ? new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
          : null;
      throw new InvalidResponseCodeException(responseCode, response.message(), cause, headers, dataSpec,
          errorResponseBody);
    }

    long bytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
    if (dataSpec.length != -1) {
      bytesToRead = dataSpec.length;
    } else {
      long contentLength = responseBody.contentLength();
      bytesToRead = contentLength != -1 ? (contentLength - bytesToSkip) : -1;
    }

    connectionEstablished = true;
    transferStarted(dataSpec);

    try {
      skipFully(bytesToSkip, dataSpec);
    } catch (HttpDataSourceException e) {
      closeConnectionQuietly();
      throw e;
    }
    return bytesToRead;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
    try {
      return readInternal(buffer, offset, length);
    } catch (IOException e) {
      throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_READ);
    }
  }

  @Override
  public void close() {
    if (connectionEstablished) {
      connectionEstablished = false;
      transferEnded();
      closeConnectionQuietly();
    }
    response = null;
    dataSpec = null;
  }

  private Request makeRequest(DataSpec dataSpec) throws HttpDataSourceException {
    long position = dataSpec.position;
    long length = dataSpec.length;
    HttpUrl url = HttpUrl.parse(dataSpec.uri.toString());
    if (url == null) {
      throw new HttpDataSourceException("Malformed URL", dataSpec,
          PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK, HttpDataSourceException.TYPE_OPEN);
    }
    Request.Builder builder = new Request.Builder().url(url);
    Map<String, String> headers = new HashMap<>();
    if (defaultRequestProperties != null) {
      headers.putAll(defaultRequestProperties.getSnapshot());
    }
    headers.putAll(requestProperties.getSnapshot());
    headers.putAll(dataSpec.httpRequestHeaders);
    for (Map.Entry<String, String> header : headers.entrySet()) {
      builder.header(header.getKey(), header.getValue());
    }
    if (!(position == 0 && length == -1)) {
      String rangeHeader = "bytes=" + position + "-";
      if (length != -1) {
        rangeHeader += (position + length - 1);
      }
      builder.addHeader("Range", rangeHeader);
    }
    if (userAgent != null) {
      builder.addHeader("User-Agent", userAgent);
    }
    if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
      builder.addHeader("Accept-Encoding", "identity");
    }
    RequestBody requestBody = null;
    if (dataSpec.httpBody != null) {
      requestBody = RequestBody.create(dataSpec.httpBody, (MediaType) null);
    } else if (dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST) {
      requestBody = RequestBody.create(new byte[0], (MediaType) null);
    }
    builder.method(dataSpec.getHttpMethodString(), requestBody);
    return builder.build();
  }

  private void skipFully(long bytesToSkip, DataSpec dataSpec) throws HttpDataSourceException {
    if (bytesToSkip == 0) {
      return;
    }
    byte[] skipBuffer = new byte[4096];
    try {
      while (bytesToSkip > 0) {
        int readLength = (int) Math.min(bytesToSkip, skipBuffer.length);
        int read = responseByteStream.read(skipBuffer, 0, readLength);
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedIOException();
        }
        if (read == -1) {
          throw new HttpDataSourceException(dataSpec, PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE,
              HttpDataSourceException.TYPE_OPEN);
        }
        bytesToSkip -= read;
        bytesTransferred(read);
      }
    } catch (IOException e) {
      if (e instanceof HttpDataSourceException) {
        throw (HttpDataSourceException) e;
      }
      throw new HttpDataSourceException(dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
          HttpDataSourceException.TYPE_OPEN);
    }
  }

  private int readInternal(byte[] buffer, int offset, int readLength) throws IOException {
    if (readLength == 0) {
      return 0;
    }
    if (bytesToRead != -1) {
      long bytesRemaining = bytesToRead - bytesRead;
      if (bytesRemaining == 0) {
        return -1;
      }
      readLength = (int) Math.min(readLength, bytesRemaining);
    }
    int read = responseByteStream.read(buffer, offset, readLength);
    if (read == -1) {
      return -1;
    }
    bytesRead += read;
    bytesTransferred(read);
    return read;
  }

  private void closeConnectionQuietly() {
    if (response != null) {
      ResponseBody body = response.body();
      if (body != null) {
        body.close();
      }
    }
    responseByteStream = null;
  }

  private static long documentSizeOf(@Nullable String contentRange) {
    if (contentRange == null) {
      return -1;
    }
    int slash = contentRange.lastIndexOf('/');
    if (slash < 0) {
      return -1;
    }
    try {
      return Long.parseLong(contentRange.substring(slash + 1).trim());
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
