/*
 * Stand-in for the io.flutter.plugins.GeneratedPluginRegistrant that Flutter's tool generates for
 * the app, written for this project. The plugins' own classes are not here (only the pieces of them
 * that stand in this tree), so registering them does nothing.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
  private GeneratedPluginRegistrant() {}

  public static void registerWith(FlutterEngine flutterEngine) {}
}
