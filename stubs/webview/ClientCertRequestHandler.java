/*
 * Stand-in for the message-handler lambdas that webview_flutter_android's pigeon-generated
 * PigeonApiClientCertRequest.setUpMessageHandlers registers on the ClientCertRequest channels. The
 * library gives them no class name; the shrinker merged them into one class, named so here after
 * the app's code. Kind 0 is cancel, 1 ignore, 2 proceed.
 */
package webview;

import android.webkit.ClientCertRequest;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonUtils;
import io.flutter.plugins.webviewflutter.PigeonApiClientCertRequest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

public final class ClientCertRequestHandler implements BasicMessageChannel.MessageHandler<Object> {
  private final PigeonApiClientCertRequest api;
  private final int kind;

  public ClientCertRequestHandler(PigeonApiClientCertRequest api, int kind) {
    this.api = api;
    this.kind = kind;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
    List<Object> args = (List<Object>) message;
    ClientCertRequest request = (ClientCertRequest) args.get(0);
    List<Object> wrapped;
    try {
      switch (kind) {
        case 0:
          api.cancel(request);
          break;
        case 1:
          api.ignore(request);
          break;
        default:
          api.proceed(request, (PrivateKey) args.get(1), (List<X509Certificate>) args.get(2));
          break;
      }
      wrapped = Collections.singletonList(null);
    } catch (Throwable exception) {
      wrapped = AndroidWebkitLibraryPigeonUtils.INSTANCE.wrapError(exception);
    }
    reply.reply(wrapped);
  }
}
