/*
 * Stand-in for media3's androidx.media3.datasource.DefaultDataSource, written for this project
 * (media3 is not served here): http(s) URIs go through DefaultHttpDataSource, file URIs and plain
 * paths are read from the file system.
 */
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;
import androidx.annotation.Nullable;
import androidx.media3.common.PlaybackException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Sends file URIs and scheme-less paths to a RandomAccessFile and every other URI to the base
 * source. media3's DefaultDataSource instead gives content, asset, android.resource, data,
 * rawresource, rtmp and udp URIs their own DataSources.
 */
public final class DefaultDataSource implements DataSource {

  public static final class Factory implements DataSource.Factory {
    private final Context context;
    private final DataSource.Factory baseDataSourceFactory;

    public Factory(Context context) {
      this(context, new DefaultHttpDataSource.Factory());
    }

    public Factory(Context context, DataSource.Factory baseDataSourceFactory) {
      this.context = context.getApplicationContext();
      this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DefaultDataSource createDataSource() {
      return new DefaultDataSource(baseDataSourceFactory.createDataSource());
    }
  }

  private final DataSource baseDataSource;
  private final List<TransferListener> transferListeners = new ArrayList<>();
  @Nullable private DataSource dataSource;
  @Nullable private RandomAccessFile file;
  @Nullable private Uri fileUri;
  private long fileBytesRemaining;

  private DefaultDataSource(DataSource baseDataSource) {
    this.baseDataSource = baseDataSource;
  }

  @Override
  public void addTransferListener(TransferListener transferListener) {
    baseDataSource.addTransferListener(transferListener);
    transferListeners.add(transferListener);
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    String scheme = dataSpec.uri.getScheme();
    if (scheme == null || "file".equals(scheme)) {
      String path = dataSpec.uri.getPath();
      try {
        file = new RandomAccessFile(path, "r");
      } catch (FileNotFoundException e) {
        throw new DataSourceException(e, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
      }
      fileUri = dataSpec.uri;
      file.seek(dataSpec.position);
      fileBytesRemaining = dataSpec.length == -1 ? file.length() - dataSpec.position : dataSpec.length;
      // File reads report only onTransferStart. media3's FileDataSource also reports initializing,
      // transferred bytes and transfer end. It also throws a position-out-of-range
      // DataSourceException when the position is past the end of the file.
      for (TransferListener listener : transferListeners) {
        listener.onTransferStart(this, dataSpec, false);
      }
      return fileBytesRemaining;
    }
    dataSource = baseDataSource;
    return dataSource.open(dataSpec);
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    if (file != null) {
      if (fileBytesRemaining == 0) {
        return -1;
      }
      int read = file.read(buffer, offset, (int) Math.min(fileBytesRemaining, length));
      if (read > 0) {
        fileBytesRemaining -= read;
      }
      return read;
    }
    if (dataSource == null) {
      throw new IllegalStateException();
    }
    return dataSource.read(buffer, offset, length);
  }

  @Override
  @Nullable
  public Uri getUri() {
    return file != null ? fileUri : dataSource == null ? null : dataSource.getUri();
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    return dataSource == null ? Collections.emptyMap() : dataSource.getResponseHeaders();
  }

  @Override
  public void close() {
    if (file != null) {
      try {
        file.close();
      } catch (IOException e) {
        // Nothing more to release.
      } finally {
        file = null;
        fileUri = null;
      }
      return;
    }
    if (dataSource != null) {
      try {
        dataSource.close();
      } finally {
        dataSource = null;
      }
    }
  }
}
