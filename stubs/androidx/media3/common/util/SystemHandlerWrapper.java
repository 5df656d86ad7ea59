/*
 * Stand-in for media3's androidx.media3.common.util.SystemHandlerWrapper, written for this project:
 * only the members the app's code and the stand-in player use (media3 is not served here). The app's
 * code fills a SystemMessage itself, so its fields and obtainSystemMessage are public here.
 */
package androidx.media3.common.util;

import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;

public final class SystemHandlerWrapper implements HandlerWrapper {

  public final Handler handler;

  public SystemHandlerWrapper(Handler handler) {
    this.handler = handler;
  }

  @Override
  public Looper getLooper() {
    return handler.getLooper();
  }

  @Override
  public Message obtainMessage(int what) {
    SystemMessage message = obtainSystemMessage();
    message.message = handler.obtainMessage(what);
    return message;
  }

  @Override
  public Message obtainMessage(int what, int arg1, int arg2, @Nullable Object obj) {
    SystemMessage message = obtainSystemMessage();
    message.message = handler.obtainMessage(what, arg1, arg2, obj);
    return message;
  }

  @Override
  public boolean post(Runnable runnable) {
    return handler.post(runnable);
  }

  @Override
  public boolean sendEmptyMessage(int what) {
    return handler.sendEmptyMessage(what);
  }

  @Override
  public void removeCallbacksAndMessages(@Nullable Object token) {
    handler.removeCallbacksAndMessages(token);
  }

  public static SystemMessage obtainSystemMessage() {
    return new SystemMessage();
  }

  public static final class SystemMessage implements Message {
    @Nullable public android.os.Message message;

    @Override
    public void sendToTarget() {
      if (message != null) {
        message.sendToTarget();
        message = null;
      }
    }
  }
}
