/*
 * Four error categories for the native player, each carrying a lowercase string value.
 */
package com.sytedor.tbg.wjapp.player;

public enum NativePlayerErrorKind {
  NONE("none"),
  DECODER_CAPABILITY("decoder_capability"),
  SOURCE_OR_NETWORK("source_or_network"),
  UNKNOWN("unknown");

  public final String value;

  NativePlayerErrorKind(String str) {
    this.value = str;
  }
}
