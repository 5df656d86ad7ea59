package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * API 29 and later: the cast proxy goes foreground with the type its manifest entry declares
 * (mediaPlayback), under its notification id 6201.
 */
public final class ForegroundServiceType {
    public static final int NOTIFICATION_ID = 6201;

    private ForegroundServiceType() {
    }

    public static void startForegroundWithType(Service service, Notification notification) {
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
