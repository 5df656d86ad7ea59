package platform;

import android.app.PictureInPictureParams;
import android.app.RemoteAction;

/**
 * Picture-in-picture builder call added in API 33; callers check the API level first.
 */
public final class PipCompatApi33 {
    private PipCompatApi33() {
    }

    /** Sets the action the window's close button sends instead of the system's plain dismiss. */
    public static void setCloseAction(PictureInPictureParams.Builder builder, RemoteAction action) {
        builder.setCloseAction(action);
    }
}
