/*
 * Stand-in for recyclerview's androidx.recyclerview.widget.OrientationHelper (an AAR-only AndroidX
 * library), written for this project with only the member the app's code calls.
 */
package androidx.recyclerview.widget;

import android.view.View;

public abstract class OrientationHelper {
    /** The end edge of the view along the layout orientation, decorations and margins included. */
    public abstract int getDecoratedEnd(View view);
}
