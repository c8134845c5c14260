package hu.dortetra.radio;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The README's start command: MainActivity run under Robolectric as Android runs it, against the
// local server, printing what the screen, the page and the notification show.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class RadioHost {
    @Test
    public void run() {
        AppDriver driver = new AppDriver(AppDriver.DATA);
        MainActivity activity = driver.start();
        driver.pageReady();
        driver.run(Long.getLong("radio.seconds", 6L) * 1000L);
        System.out.println("WebView URL: " + activity.webView.getUrl());
        System.out.println("Page status: " + driver.lastStatusScript());
        Notification notification = driver.playbackNotification();
        if (notification != null) {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        driver.close();
    }
}
