/*
 * Stand-in for the Flutter embedding's io.flutter.plugin.common.StandardMethodCodec, written for
 * this project: it keeps the message codec it is given and encodes nothing (see MethodCodec).
 */
package io.flutter.plugin.common;

public final class StandardMethodCodec implements MethodCodec {
  public static final StandardMethodCodec INSTANCE =
      new StandardMethodCodec(StandardMessageCodec.INSTANCE);

  private final StandardMessageCodec messageCodec;

  public StandardMethodCodec(StandardMessageCodec messageCodec) {
    this.messageCodec = messageCodec;
  }
}
