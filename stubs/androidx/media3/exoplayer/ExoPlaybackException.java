/*
 * Stand-in for media3's androidx.media3.exoplayer.ExoPlaybackException, written for this project:
 * only the members the app's code and the stand-in player use (media3 is not served here).
 */
package androidx.media3.exoplayer;

import android.os.SystemClock;
import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import java.io.IOException;

public final class ExoPlaybackException extends PlaybackException {
  public static final int TYPE_SOURCE = 0;
  public static final int TYPE_RENDERER = 1;
  public static final int TYPE_UNEXPECTED = 2;
  public static final int TYPE_REMOTE = 3;

  public final int type;
  @Nullable public final String rendererName;
  public final int rendererIndex;
  @Nullable public final Format rendererFormat;
  public final int rendererFormatSupport;
  final boolean isRecoverable;

  public static ExoPlaybackException createForSource(IOException cause, int errorCode) {
    return new ExoPlaybackException(TYPE_SOURCE, cause, errorCode);
  }

  public static ExoPlaybackException createForUnexpected(RuntimeException cause, int errorCode) {
    return new ExoPlaybackException(TYPE_UNEXPECTED, cause, errorCode);
  }

  private ExoPlaybackException(int type, Throwable cause, int errorCode) {
    super(deriveMessage(type, errorCode), cause, errorCode, SystemClock.elapsedRealtime());
    this.type = type;
    this.rendererName = null;
    this.rendererIndex = -1;
    this.rendererFormat = null;
    this.rendererFormatSupport = 4;
    this.isRecoverable = false;
  }

  private static String deriveMessage(int type, int errorCode) {
    switch (type) {
      case TYPE_SOURCE:
        return "Source error";
      // The message here is just "Renderer error"; media3 builds a renderer error's message from
      // the renderer name, index, format and format support.
      case TYPE_RENDERER:
        return "Renderer error";
      case TYPE_REMOTE:
        return "Remote error";
      default:
        return "Unexpected runtime error";
    }
  }
}
