/*
 * Stand-in for the Flutter embedding's io.flutter.plugin.common.MethodCall, written for this
 * project with only the members the app's code uses.
 */
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    if (arguments == null) {
      return null;
    } else if (arguments instanceof Map) {
      return (T) ((Map<?, ?>) arguments).get(key);
    } else {
      throw new ClassCastException();
    }
  }
}
