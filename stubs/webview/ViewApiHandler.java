/*
 * Stand-in for the message-handler lambdas that webview_flutter_android's pigeon-generated
 * PigeonApiView.setUpMessageHandlers registers on the View channels. The library gives them no
 * class name; the shrinker merged them into one class, named so here after the app's code. Kinds 0
 * to 6: scrollTo, scrollBy, getScrollPosition, setVerticalScrollBarEnabled,
 * setHorizontalScrollBarEnabled, setOverScrollMode, setInsetListenerToSetInsetsToZero.
 */
package webview;

import android.view.View;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonUtils;
import io.flutter.plugins.webviewflutter.OverScrollMode;
import io.flutter.plugins.webviewflutter.PigeonApiView;
import io.flutter.plugins.webviewflutter.WindowInsetsType;
import java.util.Collections;
import java.util.List;

public final class ViewApiHandler implements BasicMessageChannel.MessageHandler<Object> {
  private final PigeonApiView api;
  private final int kind;

  public ViewApiHandler(PigeonApiView api, int kind) {
    this.api = api;
    this.kind = kind;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
    List<Object> args = (List<Object>) message;
    View view = (View) args.get(0);
    List<Object> wrapped;
    try {
      Object result = null;
      switch (kind) {
        case 0:
          api.scrollTo(view, ((Number) args.get(1)).longValue(), ((Number) args.get(2)).longValue());
          break;
        case 1:
          api.scrollBy(view, ((Number) args.get(1)).longValue(), ((Number) args.get(2)).longValue());
          break;
        case 2:
          result = api.getScrollPosition(view);
          break;
        case 3:
          api.setVerticalScrollBarEnabled(view, (Boolean) args.get(1));
          break;
        case 4:
          api.setHorizontalScrollBarEnabled(view, (Boolean) args.get(1));
          break;
        case 5:
          api.setOverScrollMode(view, (OverScrollMode) args.get(1));
          break;
        default:
          api.setInsetListenerToSetInsetsToZero(view, (List<WindowInsetsType>) args.get(1));
          break;
      }
      wrapped = Collections.singletonList(result);
    } catch (Throwable exception) {
      wrapped = AndroidWebkitLibraryPigeonUtils.INSTANCE.wrapError(exception);
    }
    reply.reply(wrapped);
  }
}
