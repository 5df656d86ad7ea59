/*
 * Stand-in for the Flutter embedding's io.flutter.embedding.engine.FlutterEngine, written for this
 * project with only the members the app's code calls. No native engine runs: the engine owns a
 * DartExecutor (with the in-process DartMessenger) and a PlatformViewsController.
 */
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.util.ViewUtils;

public class FlutterEngine implements ViewUtils.DisplayUpdater {
  private final FlutterJNI flutterJNI;
  private final DartExecutor dartExecutor;
  private final PlatformViewsController platformViewsController;
  private boolean destroyed;

  public FlutterEngine(
      Context context,
      String[] dartVmArgs,
      boolean automaticallyRegisterPlugins,
      boolean waitForRestorationData) {
    this.flutterJNI = new FlutterJNI();
    this.dartExecutor = new DartExecutor();
    this.platformViewsController = new PlatformViewsController();
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PlatformViewsController getPlatformViewsController() {
    return platformViewsController;
  }

  @Override
  public void updateDisplayMetrics(float width, float height, float density) {
    flutterJNI.updateDisplayMetrics(0, width, height, density);
  }

  public void destroy() {
    if (destroyed) return;
    destroyed = true;
    dartExecutor.onDetachedFromJNI();
    flutterJNI.detachFromNativeAndReleaseResources();
  }
}
