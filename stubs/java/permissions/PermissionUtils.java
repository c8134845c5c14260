// Stand-in for androidx.core's ContextCompat.checkSelfPermission / ActivityCompat.requestPermissions.
// The request codes are the ones MainActivity.onRequestPermissionsResult reads.
package permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

public final class PermissionUtils {
    public static int checkCoarseLocation(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static int checkFineLocation(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static int checkPostNotifications(Context context) {
        // Before API 33, ContextCompat answers this from areNotificationsEnabled; the platform
        // check here does not.
        return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS);
    }

    public static void requestPermissions(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 4343);
    }

    public static void requestNotificationPermissions(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 4344);
    }
}
