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

    /**
     * JavaScript interface methods run on a WebView background thread, so view work is posted to
     * the UI thread.
     */
    @android.webkit.JavascriptInterface
    public void openCast() {
        MainActivity self = activity;

                self.runOnUiThread(new ActivityTask(self, 8));

        return;
    }

    @android.webkit.JavascriptInterface
    public void openFacebook() {
        MainActivity self = activity;

                self.runOnUiThread(new ActivityTask(self, 7));

        return;
    }

    @android.webkit.JavascriptInterface
    public void openRadioPushSettings() {
        MainActivity self = activity;

                self.runOnUiThread(new ActivityTask(self, 6));

        return;
    }

    @android.webkit.JavascriptInterface
    public void play(int bitrate) {
            int bitrateKbps = bitrate;
        String action;
                // Page values map to service actions: 16 selects FLAC, 192 and 320 their own
                // streams, and anything else falls back to 128.
                if (bitrateKbps == 16) action = "hu.dortetra.radio.action.PLAY_FLAC";
                else if (bitrateKbps == 192) action = "hu.dortetra.radio.action.PLAY_192";
                else if (bitrateKbps == 320) action = "hu.dortetra.radio.action.PLAY_320";
                else action = "hu.dortetra.radio.action.PLAY_128";
                activity.sendServiceAction(action);

        return;
    }

    @android.webkit.JavascriptInterface
    public void requestStatus() {
        MainActivity self = activity;

                self.sendServiceAction("hu.dortetra.radio.action.REQUEST_STATUS");

        return;
    }

    @android.webkit.JavascriptInterface
    public void setVolume(int percent) {
            int volumePercent = percent;
        MainActivity self = activity;

                // Clamp the page-supplied value to 0..100.
                int clamped = Math.max(0, Math.min(100, volumePercent));
                Intent intent = new Intent(self, NativeRadioService.class);
                intent.setAction("hu.dortetra.radio.action.SET_VOLUME");
                intent.putExtra("volume", clamped);
                try {
                    // From API 26 the service start goes through startForegroundService. If that
                    // throws, a plain startService is tried and errors are dropped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ServiceStarter.startForegroundService(self, intent);
                    else self.startService(intent);
                } catch (Throwable ignored) {
                    try { self.startService(intent); } catch (Throwable ignoredAgain) { }
                }

        return;
    }

    @android.webkit.JavascriptInterface
    public void stop() {
        MainActivity self = activity;

                self.sendServiceAction("hu.dortetra.radio.action.STOP_PLAYBACK");

        return;
    }

    @android.webkit.JavascriptInterface
    public boolean supportsFlac16() {
        // Always reports FLAC support to the page.
        return true;
    }
}
