// Stand-in for androidx.core's NotificationManagerCompat.areNotificationsEnabled.
package notifications;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationSettings {
    private final Context context;

    public NotificationSettings(Context context) {
        this.context = context;
    }

    public boolean areEnabled() {
        // Unlike NotificationManagerCompat, there is no fallback below API 24.
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }
}
