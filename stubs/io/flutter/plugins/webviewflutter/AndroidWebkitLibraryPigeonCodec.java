/*
 * Stand-in for the webview_flutter_android plugin's pigeon codec
 * (AndroidWebkitLibraryPigeonCodec), written for this project: the app's code only builds it from
 * the plugin's registrar (the registrar role is merged into an app class there, so it is taken as
 * an Object). Nothing is encoded here, so it is a plain StandardMessageCodec.
 */
package io.flutter.plugins.webviewflutter;

import io.flutter.plugin.common.StandardMessageCodec;

public class AndroidWebkitLibraryPigeonCodec extends StandardMessageCodec {
  public final Object registrar;

  public AndroidWebkitLibraryPigeonCodec(Object registrar) {
    this.registrar = registrar;
  }

  /** The plain codec, without a registrar, that pigeon falls back to when an api has none. */
  public AndroidWebkitLibraryPigeonCodec() {
    this(null);
  }
}
