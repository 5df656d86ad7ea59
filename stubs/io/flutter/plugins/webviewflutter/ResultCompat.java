/*
 * Stand-in for the webview_flutter_android plugin's io.flutter.plugins.webviewflutter.ResultCompat
 * (Kotlin there), written for this project with only the members that the app's code uses: the
 * outcome of a Dart reply as Java sees it (whether it failed, its exception, its value).
 */
package io.flutter.plugins.webviewflutter;

import androidx.annotation.Nullable;
import kotlin.Result;

public final class ResultCompat<T> {
  @Nullable private final T value;
  @Nullable private final Throwable exception;
  private final boolean isFailure;

  /** result: a kotlin.Result as the JVM carries it (its value, or a Result.Failure). */
  @SuppressWarnings("unchecked")
  public ResultCompat(@Nullable Object result) {
    this.isFailure = result instanceof Result.Failure;
    this.exception = isFailure ? ((Result.Failure) result).exception : null;
    this.value = isFailure ? null : (T) result;
  }

  public boolean isFailure() {
    return isFailure;
  }

  @Nullable
  public T getOrNull() {
    return value;
  }

  @Nullable
  public Throwable exceptionOrNull() {
    return exception;
  }
}
