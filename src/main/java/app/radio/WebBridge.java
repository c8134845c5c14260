/*
 * Methods callable from page JavaScript. WebView invokes them on a background thread, so actions
 * touching the UI are posted to the UI thread as ActivityTask cases. Playback commands go to the
 * service as intent actions.
 */
package app.radio;

import android.content.Intent;
import android.os.Build;
import android.webkit.JavascriptInterface;

import compat.ServiceStarter;

import hu.dortetra.radio.MainActivity;
import hu.dortetra.radio.NativeRadioService;

// JavaScript interface that forwards page actions to the activity and the playback service.
public final class WebBridge {
    public final MainActivity activity;

    public WebBridge(MainActivity activity) {
        this.activity = activity;
    }

    @android.webkit.JavascriptInterface
    public void openCast() {
                // Case 8 shows the cast button only within 1500 ms after a touch-up, so script
                // calls without a recent tap have no effect.
                activity.runOnUiThread(new ActivityTask(activity, 8));

        return;
    }

    @android.webkit.JavascriptInterface
    public void openFacebook() {
                // Case 7 opens the external link under the same tap window.
                activity.runOnUiThread(new ActivityTask(activity, 7));

        return;
    }

    @android.webkit.JavascriptInterface
    public void openRadioPushSettings() {
                activity.runOnUiThread(new ActivityTask(activity, 6));

        return;
    }

    @android.webkit.JavascriptInterface
    public void play(int bitrate) {
        String action;
                // 16 selects the FLAC action, 192 and 320 their own actions, and any other value,
                // 128 included, falls back to the 128 action.
                if (bitrate == 16) action = "hu.dortetra.radio.action.PLAY_FLAC";
                else if (bitrate == 192) action = "hu.dortetra.radio.action.PLAY_192";
                else if (bitrate == 320) action = "hu.dortetra.radio.action.PLAY_320";
                else action = "hu.dortetra.radio.action.PLAY_128";
                activity.sendServiceAction(action);

        return;
    }

    @android.webkit.JavascriptInterface
    public void requestStatus() {
                activity.sendServiceAction("hu.dortetra.radio.action.REQUEST_STATUS");

        return;
    }

    @android.webkit.JavascriptInterface
    public void setVolume(int percent) {
                // Clamp the page-supplied value to 0..100.
                int clamped = Math.max(0, Math.min(100, percent));
                // The volume travels as an int extra on an explicit intent to NativeRadioService.
                Intent intent = new Intent(activity, NativeRadioService.class);
                intent.setAction("hu.dortetra.radio.action.SET_VOLUME");
                intent.putExtra("volume", clamped);
                try {
                    // From API 26 the service is started as a foreground service; if that throws,
                    // a plain startService is tried once and its failure ignored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ServiceStarter.startForegroundService(activity, intent);
                    else activity.startService(intent);
                } catch (Throwable ignored) {
                    try { activity.startService(intent); } catch (Throwable ignoredAgain) { }
                }

        return;
    }

    @android.webkit.JavascriptInterface
    public void stop() {
                activity.sendServiceAction("hu.dortetra.radio.action.STOP_PLAYBACK");

        return;
    }

    @android.webkit.JavascriptInterface
    public boolean supportsFlac16() {
        // Always reports FLAC support to the page.
        return true;
    }
}
