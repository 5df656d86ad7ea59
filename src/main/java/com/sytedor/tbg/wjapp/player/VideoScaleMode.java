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

  public static final FlutterHostTracker companion = new FlutterHostTracker();
}
