/*
 * Stand-in for the Flutter embedding's io.flutter.plugin.common.FlutterException, written for this
 * project: the error reply of a method call or the error event of an event channel.
 */
package io.flutter.plugin.common;

public class FlutterException extends RuntimeException {
  public final String code;
  public final Object details;

  FlutterException(String code, String message, Object details) {
    super(message);
    this.code = code;
    this.details = details;
  }
}
