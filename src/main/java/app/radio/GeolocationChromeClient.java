/*
 * Answers WebView geolocation prompts: allowed only for an origin isRadioUrl accepts while the app
 * holds location permission.
 */
package app.radio;

import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

import hu.dortetra.radio.MainActivity;

import permissions.PermissionUtils;

// Grants geolocation only to radio pages, and only while the app holds a location permission.
public final class GeolocationChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public GeolocationChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Before API 23, location permissions are granted at install and count as held; from
            // 23 on, either fine or coarse location suffices.
            boolean systemLocationAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PermissionUtils.checkFineLocation(activity) == PackageManager.PERMISSION_GRANTED || PermissionUtils.checkCoarseLocation(activity) == PackageManager.PERMISSION_GRANTED;
            // retain is false, so the answer is not remembered and each later request from the
            // page prompts again.
            try { callback.invoke(origin, MainActivity.isRadioUrl(origin) && systemLocationAllowed, false); } catch (Throwable ignored) { }

    }
}
