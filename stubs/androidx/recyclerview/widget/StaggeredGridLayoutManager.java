/*
 * Stand-in for recyclerview's androidx.recyclerview.widget.StaggeredGridLayoutManager (an AAR-only
 * AndroidX library), written for this project with only the members the app's code uses: the
 * primary orientation helper and the layout params type of its children.
 */
package androidx.recyclerview.widget;

import android.view.ViewGroup;

public class StaggeredGridLayoutManager {
    public OrientationHelper mPrimaryOrientation;

    public StaggeredGridLayoutManager(OrientationHelper primaryOrientation) {
        this.mPrimaryOrientation = primaryOrientation;
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
