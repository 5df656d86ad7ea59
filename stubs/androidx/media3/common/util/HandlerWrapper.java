/*
 * Stand-in for media3's androidx.media3.common.util.HandlerWrapper, written for this project: only
 * the members the app's code and the stand-in player use (media3 is not served here).
 */
package androidx.media3.common.util;

import android.os.Looper;

public interface HandlerWrapper {
  interface Message {
    void sendToTarget();
  }

  Looper getLooper();

  Message obtainMessage(int what);

  Message obtainMessage(int what, int arg1, int arg2, Object obj);

  boolean post(Runnable runnable);

  boolean sendEmptyMessage(int what);

  void removeCallbacksAndMessages(Object token);
}
