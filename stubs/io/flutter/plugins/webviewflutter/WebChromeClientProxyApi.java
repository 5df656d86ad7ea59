/*
 * Stand-in for the webview_flutter_android plugin's
 * io.flutter.plugins.webviewflutter.WebChromeClientProxyApi and its WebChromeClientImpl, written for
 * this project with only what the app's code uses: the app's code holds a reply callback of
 * WebChromeClientImpl.onJsPrompt, which keeps the client, so only the client's type is here.
 */
package io.flutter.plugins.webviewflutter;

import android.webkit.WebChromeClient;

public class WebChromeClientProxyApi {
  public static class WebChromeClientImpl extends WebChromeClient {}
}
