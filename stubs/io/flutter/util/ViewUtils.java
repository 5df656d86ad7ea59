/*
 * Stand-in for the Flutter embedding's io.flutter.util.ViewUtils, written for this project with
 * only the member the app's code uses: the receiver of the maximum display metrics.
 */
package io.flutter.util;

public final class ViewUtils {
  private ViewUtils() {}

  public interface DisplayUpdater {
    void updateDisplayMetrics(float width, float height, float density);
  }

  public interface ViewVisitor {
    boolean run(android.view.View view);
  }
}
