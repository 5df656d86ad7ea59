/*
 * Stand-in for the Flutter embedding's io.flutter.plugin.common.StandardMessageCodec, written for
 * this project: a plain marker with INSTANCE (nothing is encoded to bytes here).
 */
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

  public StandardMessageCodec() {}
}
