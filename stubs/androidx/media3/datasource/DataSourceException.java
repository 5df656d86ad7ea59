/*
 * Stand-in for media3's androidx.media3.datasource.DataSourceException, written for this project:
 * only the members the app's code calls (media3 is not served here).
 */
package androidx.media3.datasource;

import androidx.annotation.Nullable;
import androidx.media3.common.PlaybackException;
import java.io.IOException;

public class DataSourceException extends IOException {
  /** A {@link PlaybackException} error code. */
  public final int reason;

  public DataSourceException(int reason) {
    this.reason = reason;
  }

  public DataSourceException(@Nullable Throwable cause, int reason) {
    super(cause);
    this.reason = reason;
  }

  public DataSourceException(@Nullable String message, int reason) {
    super(message);
    this.reason = reason;
  }

  public DataSourceException(@Nullable String message, @Nullable Throwable cause, int reason) {
    super(message, cause);
    this.reason = reason;
  }

  /** Whether the cause chain holds a DataSourceException for a position out of range. */
  public static boolean isCausedByPositionOutOfRange(IOException e) {
    Throwable cause = e;
    while (cause != null) {
      if (cause instanceof DataSourceException
          && ((DataSourceException) cause).reason == PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE) {
        return true;
      }
      cause = cause.getCause();
    }
    return false;
  }
}
