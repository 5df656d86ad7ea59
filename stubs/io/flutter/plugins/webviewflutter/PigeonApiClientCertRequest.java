/*
 * Stand-in for the webview_flutter_android plugin's pigeon-generated
 * io.flutter.plugins.webviewflutter.PigeonApiClientCertRequest, written for this project with only
 * the members that the app's code and the ClientCertRequest message handlers use. The plugin's
 * registrar role is merged into the app class foreground.ErrorRelay, so the registrar has that type.
 */
package io.flutter.plugins.webviewflutter;

import android.webkit.ClientCertRequest;
import foreground.ErrorRelay;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public abstract class PigeonApiClientCertRequest {
  private final ErrorRelay pigeonRegistrar;

  public PigeonApiClientCertRequest(ErrorRelay pigeonRegistrar) {
    this.pigeonRegistrar = pigeonRegistrar;
  }

  public ErrorRelay getPigeonRegistrar() {
    return pigeonRegistrar;
  }

  public abstract void proceed(
      ClientCertRequest pigeon_instance, PrivateKey privateKey, List<X509Certificate> chain);

  public abstract void ignore(ClientCertRequest pigeon_instance);

  public abstract void cancel(ClientCertRequest pigeon_instance);
}
