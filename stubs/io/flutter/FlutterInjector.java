/*
 * Stand-in for the Flutter embedding's io.flutter.FlutterInjector, written for this project with
 * only the members the app's code calls.
 */
package io.flutter;

import io.flutter.embedding.engine.loader.FlutterLoader;

public final class FlutterInjector {
  private static final FlutterInjector instance = new FlutterInjector();

  private final FlutterLoader flutterLoader = new FlutterLoader();

  private FlutterInjector() {}

  public static FlutterInjector instance() {
    return instance;
  }

  public FlutterLoader flutterLoader() {
    return flutterLoader;
  }
}
