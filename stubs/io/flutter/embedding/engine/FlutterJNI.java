/*
 * Stand-in for the Flutter embedding's io.flutter.embedding.engine.FlutterJNI, written for this
 * project with only the members the app's code and the stand-in call. There is no native engine;
 * the calls do nothing.
 */
package io.flutter.embedding.engine;

public class FlutterJNI {
  public FlutterJNI() {}

  public void prefetchDefaultFontManager() {}

  public void updateDisplayMetrics(int displayId, float width, float height, float density) {}

  public void detachFromNativeAndReleaseResources() {}
}
