package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The notification channel of the cast proxy service (API 26 and later only): the service looks
 * the channel up, creates and configures it when missing, and builds its notifications on it.
 */
public final class ForegroundCompat {
    public static final String CHANNEL_ID = "tgapp_cast_proxy";
    public static final String CHANNEL_NAME = "投屏";

    private ForegroundCompat() {
    }

    public static NotificationChannel findChannel(NotificationManager manager) {
        return manager.getNotificationChannel(CHANNEL_ID);
    }

    /** Nothing has to be set up before createChannel; the service calls it first all the same. */
    public static void prepareChannel() {
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
    }

    /** The notification is ongoing and alerts once, so the channel is silent and shows no badge. */
    public static void configureChannel(NotificationChannel channel) {
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.enableVibration(false);
    }

    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
