/*
 * Stand-in for media3's androidx.media3.common.util.Log, written for this project: only the members
 * the app's code calls (media3 is not served here). It writes to android.util.Log.
 */
package androidx.media3.common.util;

public final class Log {
  private Log() {}

  public static void w(String tag, String message) {
    android.util.Log.w(tag, message);
  }

  public static void e(String tag, String message, Throwable throwable) {
    android.util.Log.e(tag, message, throwable);
  }
}
