/*
 * Stand-in for the webview_flutter_android plugin's pigeon-generated
 * io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonUtils (a Kotlin object), written for
 * this project with only wrapError, which the message handlers use to reply with a failure.
 */
package io.flutter.plugins.webviewflutter;

import android.util.Log;
import java.util.Arrays;
import java.util.List;

public final class AndroidWebkitLibraryPigeonUtils {
  public static final AndroidWebkitLibraryPigeonUtils INSTANCE = new AndroidWebkitLibraryPigeonUtils();

  private AndroidWebkitLibraryPigeonUtils() {}

  public List<Object> wrapError(Throwable exception) {
    if (exception instanceof AndroidWebKitError) {
      AndroidWebKitError error = (AndroidWebKitError) exception;
      return Arrays.asList(error.code, error.getMessage(), error.details);
    }
    return Arrays.asList(
        exception.getClass().getSimpleName(),
        exception.toString(),
        "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
  }
}
