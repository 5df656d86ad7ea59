/*
 * Stand-in for the webview_flutter_android plugin's
 * io.flutter.plugins.webviewflutter.WebViewClientProxyApi and its WebViewClientImpl, written for
 * this project with only the members that the app's code uses: the app's code holds the callbacks
 * that WebViewClientImpl forwards to Dart, and reads the api that the client keeps (a private field
 * in the plugin).
 */
package io.flutter.plugins.webviewflutter;

import android.webkit.WebViewClient;
import foreground.ErrorRelay;

public class WebViewClientProxyApi extends PigeonApiWebViewClient {
  public WebViewClientProxyApi(ErrorRelay pigeonRegistrar) {
    super(pigeonRegistrar);
  }

  public static class WebViewClientImpl extends WebViewClient {
    public final WebViewClientProxyApi api;

    public WebViewClientImpl(WebViewClientProxyApi api) {
      this.api = api;
    }
  }
}
