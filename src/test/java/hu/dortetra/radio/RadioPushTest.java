/*
 * Runs MainActivity and RadioMessagingService under Robolectric, with the local RadioServer
 * recording each POST to the registration endpoint. The page's toggle message starts a
 * registration pass on the RadioPush executor, so every check follows passes(). Tests steer the
 * outcome by granting or denying permissions, by editing the "radio_push" preferences, by setting
 * the static FirebaseMessaging token and by writing a status into the endpoint file. Shown
 * announcements are read back from NotificationManager by tag, which keeps the playback
 * notification out of the counts.
 */
package hu.dortetra.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import app.radio.RadioPush;
import com.google.firebase.messaging.FirebaseMessaging;
import core.AppRegistry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import server.RadioServer;

// The page's push button turns radio announcements on or off, the registration pass tells
// the push server (the local server), and a delivered announcement becomes a notification.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class RadioPushTest {
    /**
     * This string is both the tag used to pick announcements out of the active notifications and
     * the channel id the first test expects.
     */
    private static final String TAG = "mmx_radio_announcements";
    private static final String[] NOTIFY = {Manifest.permission.POST_NOTIFICATIONS};
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppDriver driver;
    /**
     * The registration endpoint file inside the copied data. Writing a status such as "500" into
     * it makes the server refuse, and deleting it restores normal answers.
     */
    private File failing;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own data copy. clearPosts leaves posts() seeing only this test's
        // requests.
        File data = AppDriver.copyData(folder.newFolder());
        failing = new File(data, "push.radio.example/radio-push-register.php");
        driver = new AppDriver(data);
        RadioServer.clearPosts();
        prefs = driver.app.getSharedPreferences("radio_push", 0);
    }

    /**
     * Passes still queued are drained after close. The static token is cleared so the next test
     * does not start with it.
     */
    @After
    public void tearDown() throws Exception {
        driver.close();
        passes();
        messaging().token = null;
    }

    private static FirebaseMessaging messaging() {
        return FirebaseMessaging.getInstance(AppRegistry.getDefault());
    }

    // The app on screen: location already granted, window focused, the radio page ready.
    private MainActivity start() {
        shadowOf(driver.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = driver.start();
        driver.activity.windowFocusChanged(true);
        driver.pageReady();
        return activity;
    }

    // Waits for the registration passes queued so far (one worker thread runs them in order).
    private static void passes() throws Exception {
        // get blocks for at most 30 s and throws if the empty task has not run by then.
        RadioPush.EXECUTOR.submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    private void toggle() {
        // The same message both turns announcements on and turns them off, depending on the
        // current state.
        driver.page("{\"method\":\"openRadioPushSettings\"}");
    }

    // The user leaves the app and comes back: the resume schedules a pass.
    private void comeBack() throws Exception {
        driver.activity.pause().stop().restart().resume();
        passes();
    }

    // Firebase hands the app a new token and tells its messaging service.
    private static void newToken(String token) throws Exception {
        messaging().token = token;
        // Delivering the NEW_TOKEN intent is what makes the app read the token just stored in the
        // static field.
        Robolectric.buildService(RadioMessagingService.class, new Intent("com.google.firebase.messaging.NEW_TOKEN"))
                .create().startCommand(0, 1);
        passes();
    }

    private static List<JSONObject> posts() throws Exception {
        List<JSONObject> bodies = new ArrayList<>();
        // Each POST body is parsed as JSON, in the order the server received them.
        for (String body : RadioServer.posts("push.radio.example", "/radio-push-register.php")) bodies.add(new JSONObject(body));
        return bodies;
    }

    private static String pushScript() {
        String found = null;
        // The loop keeps overwriting found, so the most recent matching script wins. It returns
        // null if none was run.
        for (String script : RecordingWebView.SCRIPTS) if (script.startsWith("window.MMX_RADIO_PUSH_AVAILABLE=")) found = script;
        return found;
    }

    private void announce(String id, String channel, String body) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("google.message_id", id);
        // A null argument leaves that extra off, which tests messages that lack a channel or a
        // body.
        if (channel != null) intent.putExtra("channel", channel);
        if (body != null) intent.putExtra("body", body);
        Robolectric.buildService(RadioMessagingService.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> announcements() {
        List<Notification> shown = new ArrayList<>();
        NotificationManager manager = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification n : manager.getActiveNotifications()) {
            // Filtering by tag keeps the playback notification out of the list.
            if (TAG.equals(n.getTag())) shown.add(n.getNotification());
        }
        return shown;
    }

    private static void assertPost(JSONObject post, String action, String token) throws Exception {
        assertEquals(action, post.getString("action"));
        assertEquals(token, post.getString("token"));
    }

    @Test
    public void thePageTurnsAnnouncementsOnTheServerGetsTheTokenAndAnAnnouncementIsShown() throws Exception {
        MainActivity activity = start();
        toggle();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without the permission, the toggle asks for it with request code 4344. The test then
        // grants it and calls onRequestPermissionsResult itself.
        assertEquals(4344, request.requestCode);
        assertArrayEquals(NOTIFY, request.requestedPermissions);
        shadowOf(driver.app).grantPermissions(NOTIFY);
        activity.onRequestPermissionsResult(4344, NOTIFY, new int[] {PackageManager.PERMISSION_GRANTED});
        passes();

        assertTrue(pushScript().contains("window.MMX_RADIO_PUSH_ENABLED=true;"));
        assertTrue(pushScript().contains("\"Rádiós értesítések: bekapcsolva\""));
        assertEquals(1, posts().size());
        JSONObject post = posts().get(0);
        // The subscribe must carry the token messaging().e() returns, along with the device fields
        // checked below.
        assertPost(post, "subscribe", messaging().e());
        assertEquals("android", post.getString("kind"));
        assertFalse(post.getString("install_id").isEmpty());
        assertEquals("2.1.52", post.getString("app_ver"));
        assertEquals(Build.MODEL, post.getString("device"));
        assertEquals("Android " + Build.VERSION.RELEASE, post.getString("os_ver"));

        announce("m-1", "mmx_radio", "Ma este élő adás!");
        NotificationManager manager = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the message id's hashCode, so looking up "m-1".hashCode() under
        // the tag finds it.
        Notification shown = shadowOf(manager).getNotification(TAG, "m-1".hashCode());
        assertEquals(TAG, shown.getChannelId());
        assertEquals("Ma este élő adás!", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(new ComponentName(driver.app, MainActivity.class),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void turningOffCancelsAnnouncementsAndUnsubscribesUntilTheServerAccepts() throws Exception {
        shadowOf(driver.app).grantPermissions(NOTIFY);
        MainActivity activity = start();
        toggle();
        passes();
        // With the permission already granted, the toggle subscribes without asking.
        assertNull("allowed notifications need no prompt", shadowOf(activity).getLastRequestedPermission());
        String token = messaging().e();
        assertPost(posts().get(0), "subscribe", token);
        announce("m-1", "mmx_radio", "Hír");
        assertEquals(1, announcements().size());

        Files.createDirectories(failing.getParentFile().toPath());
        // From here the endpoint answers 500, so the unsubscribe below is refused.
        Files.writeString(failing.toPath(), "500");
        toggle();
        passes();
        assertTrue(pushScript().contains("window.MMX_RADIO_PUSH_ENABLED=false;"));
        assertTrue(pushScript().contains("\"Rádiós értesítések: kikapcsolva\""));
        // Turning off cancels shown announcements at once, whatever the server answered.
        assertTrue(announcements().isEmpty());
        assertNotNull("the playback notification stays", driver.playbackNotification());
        assertEquals(2, posts().size());
        assertPost(posts().get(1), "unsubscribe", token);
        assertEquals("a refused unsubscribe keeps the token", token, messaging().e());

        failing.delete();
        comeBack();
        assertEquals(3, posts().size());
        assertPost(posts().get(2), "unsubscribe", token);
        // Deleting the token happens asynchronously, so this polls up to 100 × 20 ms = 2 s before
        // asserting.
        for (int i = 0; i < 100 && messaging().e() != null; i++) Thread.sleep(20);
        assertNull("the token is deleted", messaging().e());
        comeBack();
        // Once the unsubscribe is accepted and the token deleted, later passes post nothing.
        assertEquals("nothing is left to unsubscribe", 3, posts().size());
    }

    @Test
    public void aDeniedPromptOrBlockedNotificationsLeaveAnnouncementsOff() throws Exception {
        MainActivity activity = start();
        toggle();
        // A denied prompt leaves announcements off and sends nothing to the server.
        activity.onRequestPermissionsResult(4344, NOTIFY, new int[] {PackageManager.PERMISSION_DENIED});
        passes();
        assertTrue(pushScript().contains("window.MMX_RADIO_PUSH_ENABLED=false;"));
        assertTrue(posts().isEmpty());

        shadowOf(driver.app).grantPermissions(NOTIFY);
        // With the permission granted but notifications blocked, the toggle only shows a toast and
        // the enabled preference stays false.
        shadowOf((NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        toggle();
        assertEquals("A rádiós értesítések most nem érhetők el.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("enabled", false));
    }

    @Test
    public void thePassSubscribesAgainOnlyForANewTokenAnUnfinishedAttemptOrAfterTwelveHours() throws Exception {
        shadowOf(driver.app).grantPermissions(NOTIFY);
        // Enabling before start lets the first pass subscribe without any toggle.
        prefs.edit().putBoolean("enabled", true).commit();
        start();
        passes();
        String install = posts().get(0).getString("install_id");
        assertPost(posts().get(0), "subscribe", messaging().e());
        comeBack();
        // A pass soon after an accepted subscribe with the same token posts nothing.
        assertEquals("same token within 12 h", 1, posts().size());

        newToken("fcm-rotated");
        assertEquals(2, posts().size());
        assertPost(posts().get(1), "subscribe", "fcm-rotated");
        // A rotated token is subscribed under the same install_id.
        assertEquals(install, posts().get(1).getString("install_id"));

        // Moving last_registered back by one full REGISTER_INTERVAL_MS makes the next pass treat
        // the subscription as due again.
        prefs.edit().putLong("last_registered", prefs.getLong("last_registered", 0) - RadioPush.REGISTER_INTERVAL_MS).commit();
        comeBack();
        assertEquals(3, posts().size());

        // A stored attempted token that differs from the current one yields two posts: an
        // unsubscribe of "fcm-lost", then a subscribe of the current token, taking the count from
        // 3 to 5.
        prefs.edit().putString("attempted", "fcm-lost").commit();
        comeBack();
        assertEquals(5, posts().size());
        assertPost(posts().get(3), "unsubscribe", "fcm-lost");
        assertPost(posts().get(4), "subscribe", "fcm-rotated");

        Files.createDirectories(failing.getParentFile().toPath());
        Files.writeString(failing.toPath(), "503");
        // With 503 answers, the new token's pass and the next resume each post a refused subscribe
        // (posts 6 and 7). The pass after the file is deleted posts the accepted one (post 8).
        newToken("fcm-third");
        comeBack();
        failing.delete();
        comeBack();
        assertEquals("a refused subscribe is tried on each pass until it is accepted", 8, posts().size());
        for (int i = 5; i < 8; i++) assertPost(posts().get(i), "subscribe", "fcm-third");
        comeBack();
        // After the accepted subscribe, another resume posts nothing.
        assertEquals(8, posts().size());
    }

    @Test
    public void onlyNonBlankMmxRadioMessagesWhileOnBecomeNotificationsOnePerMessageId() {
        shadowOf(driver.app).grantPermissions(NOTIFY);
        prefs.edit().putBoolean("enabled", true).commit();
        // A different channel, a missing channel and a blank body all show nothing.
        announce("m-1", "other", "Hír");
        announce("m-2", null, "Hír");
        announce("m-3", "mmx_radio", "  ");
        assertTrue(announcements().isEmpty());
        announce("m-4", "mmx_radio", "Első");
        // A repeated message id replaces the earlier notification, so one remains and it shows the
        // second text.
        announce("m-4", "mmx_radio", "Második");
        assertEquals(1, announcements().size());
        assertEquals("Második", announcements().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        prefs.edit().putBoolean("enabled", false).commit();
        // With the enabled preference false, a valid message shows nothing new.
        announce("m-5", "mmx_radio", "Hír");
        assertEquals(1, announcements().size());
    }
}
