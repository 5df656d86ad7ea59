/*
 * Stand-in for the webview_flutter_android plugin's io.flutter.plugins.webviewflutter
 * .AndroidWebKitError, written for this project with only the members the app's code uses: the
 * error that the plugin's pigeon code builds from a failed reply.
 */
package io.flutter.plugins.webviewflutter;

public class AndroidWebKitError extends Throwable {
  public final String code;
  public final Object details;

  public AndroidWebKitError(String code, String message, Object details) {
    super(message);
    this.code = code;
    this.details = details;
  }
}
