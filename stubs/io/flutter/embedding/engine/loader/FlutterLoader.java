/*
 * Stand-in for the Flutter embedding's io.flutter.embedding.engine.loader.FlutterLoader, written
 * for this project with only the members the app's code calls. There is no bundle to load; the
 * path is Flutter's default assets directory name.
 */
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
  public FlutterLoader() {}

  public String findAppBundlePath() {
    return "flutter_assets";
  }
}
