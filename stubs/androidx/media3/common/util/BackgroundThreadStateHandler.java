/*
 * Stand-in for media3's androidx.media3.common.util.BackgroundThreadStateHandler, written for this
 * project: only the members the app's code reaches (media3 is not served here). The app's code
 * holds the body of its background update, so the state and the foreground handler, private in
 * media3, are public here, and the handler comes in through the constructor.
 */
package androidx.media3.common.util;

public final class BackgroundThreadStateHandler<T> {
  public final HandlerWrapper foregroundHandler;
  public T backgroundState;

  public BackgroundThreadStateHandler(T initialState, HandlerWrapper foregroundHandler) {
    this.backgroundState = initialState;
    this.foregroundHandler = foregroundHandler;
  }
}
