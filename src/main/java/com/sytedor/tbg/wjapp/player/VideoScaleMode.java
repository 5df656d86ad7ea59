package com.sytedor.tbg.wjapp.player;

public enum VideoScaleMode {
  CONTAIN("contain"),
  COVER("cover"),
  STRETCH("stretch");

  /**
   * The lowercase keyword for each mode: contain, cover or stretch.
   */
  public final String cssValue;

  VideoScaleMode(String cssValue) {
    this.cssValue = cssValue;
  }

  public static final Companion companion = new Companion();

  /** The enum's (Kotlin) companion object; its keyword lookup is inlined where it is used. */
  public static final class Companion {
  }
}
