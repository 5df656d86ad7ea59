/*
 * Stand-in for the Flutter embedding's io.flutter.plugin.platform.PlatformViewRegistry, written for
 * this project with only the members the app's code calls.
 */
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
  boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
