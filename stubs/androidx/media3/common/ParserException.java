/*
 * Stand-in for media3's androidx.media3.common.ParserException, written for this project: only the
 * members the app's code calls (media3 is not served here).
 */
package androidx.media3.common;

import androidx.annotation.Nullable;
import java.io.IOException;

public class ParserException extends IOException {
  public final boolean contentIsMalformed;
  public final int dataType;

  protected ParserException(@Nullable String message, @Nullable Throwable cause, boolean contentIsMalformed,
      int dataType) {
    super(message, cause);
    this.contentIsMalformed = contentIsMalformed;
    this.dataType = dataType;
  }

  public static ParserException createForMalformedManifest(@Nullable String message, @Nullable Throwable cause) {
    return new ParserException(message, cause, true, C.DATA_TYPE_MANIFEST);
  }

  public static ParserException createForMalformedContainer(@Nullable String message, @Nullable Throwable cause) {
    return new ParserException(message, cause, true, C.DATA_TYPE_MEDIA);
  }
}
