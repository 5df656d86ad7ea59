/*
 * Stand-in for the Flutter embedding's io.flutter.plugin.platform.PlatformViewsController, written
 * for this project with only the members the app's code calls. Nothing is rendered.
 */
package io.flutter.plugin.platform;

public class PlatformViewsController {
  private final PlatformViewRegistryImpl registry = new PlatformViewRegistryImpl();

  public PlatformViewsController() {}

  public PlatformViewRegistry getRegistry() {
    return registry;
  }

  /** Ends a frame that used overlay layers; there are none here. */
  public void finishFrame(boolean isFrameRenderedUsingImageReaders) {}
}
