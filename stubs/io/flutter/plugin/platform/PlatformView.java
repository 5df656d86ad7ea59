/*
 * Stand-in for the Flutter embedding's io.flutter.plugin.platform.PlatformView, written for this
 * project with only the members the app's code implements.
 */
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
  View getView();

  void dispose();
}
