/*
 * Stand-in for the Flutter embedding's io.flutter.embedding.engine.loader.FlutterLoader, written
 * for this project with only the members the app's code uses. There is no bundle to load; the path
 * is Flutter's default assets directory name. flutterJNI is read by a merged piece of the loader's
 * own start-up code in the tree (DispatchTask2), so it is visible here.
 */
package io.flutter.embedding.engine.loader;

import io.flutter.embedding.engine.FlutterJNI;

public class FlutterLoader {
  public final FlutterJNI flutterJNI = new FlutterJNI();

  public FlutterLoader() {}

  public String findAppBundlePath() {
    return "flutter_assets";
  }
}
