/*
 * Stand-in for the Flutter embedding's
 * io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding, written for this project with
 * only the members the app's code calls.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
  Activity getActivity();
}
