package hu.dortetra.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The program's start: MainActivity opens the radio page and starts the playback service, which
// goes to the foreground with its notification and reports the server's now-playing data.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartTest {
    private final AppDriver driver = new AppDriver(AppDriver.DATA);

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void startOpensThePageAndStartsTheServiceInTheForeground() {
        MainActivity activity = driver.start();
        assertTrue(activity.webView.getUrl().startsWith(
                "https://radio.nightwave.example/?android_native=1&native_bridge=92&flac16=1&app_lang="));
        assertTrue(activity.webView.getUrl().endsWith("app_lang=en-US"));
        assertEquals("hu.dortetra.radio.action.START", driver.actions.get(0));
        assertNotNull(shadowOf(driver.service.get()).getLastForegroundNotification());
        assertEquals(434301, shadowOf(driver.service.get()).getLastForegroundNotificationId());

        driver.pageReady();
        // The first fetch of a fresh JVM may take a while on a busy machine.
        driver.runUntil(30_000, () -> "Éjféli Adás - Hullámhossz".equals(title(driver.playbackNotification())));
        assertEquals("Éjféli Adás - Hullámhossz", title(driver.playbackNotification()));
        String status = driver.lastStatusScript();
        assertTrue(status, status.contains("\"artist\":\"Éjféli Adás\"") && status.contains("\"title\":\"Hullámhossz\""));
    }

    private static String title(Notification notification) {
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
