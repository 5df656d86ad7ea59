package compat;

import android.app.PictureInPictureParams;

/**
 * Picture-in-picture builder call added in API 31; callers check the API level first.
 */
public final class PipCompatApi31 {
    private PipCompatApi31() {
    }

    /** Lets the system enter picture-in-picture by itself when the user leaves the activity. */
    public static void setAutoEnterEnabled(PictureInPictureParams.Builder builder) {
        builder.setAutoEnterEnabled(true);
    }
}
