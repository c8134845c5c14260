package foreground;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

// The API 29+ foreground start with the media-playback service type.
public final class ForegroundCompat {
    public static void startMediaForeground(Service service, Notification notification) {
        service.startForeground(434301, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
