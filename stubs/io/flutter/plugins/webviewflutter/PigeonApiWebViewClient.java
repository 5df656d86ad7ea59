/*
 * Stand-in for the webview_flutter_android plugin's pigeon-generated
 * io.flutter.plugins.webviewflutter.PigeonApiWebViewClient, written for this project with only the
 * member that the app's code uses. The plugin's registrar role is merged into the app class
 * foreground.ErrorRelay, so the registrar has that type.
 */
package io.flutter.plugins.webviewflutter;

import foreground.ErrorRelay;

public abstract class PigeonApiWebViewClient {
  private final ErrorRelay pigeonRegistrar;

  public PigeonApiWebViewClient(ErrorRelay pigeonRegistrar) {
    this.pigeonRegistrar = pigeonRegistrar;
  }

  public ErrorRelay getPigeonRegistrar() {
    return pigeonRegistrar;
  }
}
