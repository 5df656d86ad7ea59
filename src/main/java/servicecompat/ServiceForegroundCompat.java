package servicecompat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * API 29 and later: the download service goes foreground with the type its manifest entry declares
 * (dataSync), under its notification id 6301.
 */
public final class ServiceForegroundCompat {
    public static final int NOTIFICATION_ID = 6301;

    private ServiceForegroundCompat() {
    }

    public static void startForeground(Service service, Notification notification) {
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
