/*
 * Stand-in for the Flutter embedding's io.flutter.plugin.common.MethodCodec, written for this
 * project. Nothing is encoded to bytes: a method call travels as its MethodCall, a success reply as
 * a one-element list, an error reply as a FlutterException, and "not implemented" as null.
 */
package io.flutter.plugin.common;

import java.util.Collections;
import java.util.List;

public interface MethodCodec {

  default Object encodeSuccessEnvelope(Object result) {
    return Collections.singletonList(result);
  }

  default Object encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
    return new FlutterException(errorCode, errorMessage, errorDetails);
  }

  /** Returns the success value, or throws the FlutterException an error envelope carries. */
  default Object decodeEnvelope(Object envelope) {
    if (envelope instanceof FlutterException) {
      throw (FlutterException) envelope;
    }
    return ((List<?>) envelope).get(0);
  }
}
