/*
 * Stand-in for the webview_flutter_android plugin's pigeon-generated
 * io.flutter.plugins.webviewflutter.PigeonApiView, written for this project with only the members
 * that the app's code and the View message handlers use. The plugin's registrar role is merged into
 * the app class foreground.ErrorRelay, so the registrar has that type.
 */
package io.flutter.plugins.webviewflutter;

import android.view.View;
import foreground.ErrorRelay;
import java.util.List;

public abstract class PigeonApiView {
  private final ErrorRelay pigeonRegistrar;

  public PigeonApiView(ErrorRelay pigeonRegistrar) {
    this.pigeonRegistrar = pigeonRegistrar;
  }

  public ErrorRelay getPigeonRegistrar() {
    return pigeonRegistrar;
  }

  public abstract void scrollTo(View pigeon_instance, long x, long y);

  public abstract void scrollBy(View pigeon_instance, long x, long y);

  public abstract WebViewPoint getScrollPosition(View pigeon_instance);

  public abstract void setVerticalScrollBarEnabled(View pigeon_instance, boolean enabled);

  public abstract void setHorizontalScrollBarEnabled(View pigeon_instance, boolean enabled);

  public abstract void setOverScrollMode(View pigeon_instance, OverScrollMode mode);

  public abstract void setInsetListenerToSetInsetsToZero(
      View pigeon_instance, List<? extends WindowInsetsType> insets);
}
