/*
 * Stand-in for media3's androidx.media3.datasource.DataSource, written for this project: only the
 * members the app's code calls (media3 is not served here). close() declares no checked exception,
 * as the app's DataSources (compiled from Kotlin) call and implement it.
 */
package androidx.media3.datasource;

import android.net.Uri;
import androidx.annotation.Nullable;
import androidx.media3.common.DataReader;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface DataSource extends DataReader {

  interface Factory {
    DataSource createDataSource();
  }

  void addTransferListener(TransferListener transferListener);

  long open(DataSpec dataSpec) throws IOException;

  @Nullable
  Uri getUri();

  default Map<String, List<String>> getResponseHeaders() {
    return Collections.emptyMap();
  }

  /** Declared without a checked exception, as the app's build (from Kotlin) calls it. */
  void close();
}
