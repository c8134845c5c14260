/*
 * Drives casting end to end through AppDriver. Each test starts the app with the page ready and a
 * receiver device advertised. It then sends page messages, service intents and session changes,
 * and checks the service actions sent and the RemoteMediaClient's recorded loads, stops and
 * metadata updates. CastController keeps static state that outlives each activity and service, so
 * tearDown resets it to keep tests independent.
 */
package hu.dortetra.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import app.radio.CastController;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Casting the station from the page and the service, with the Cast stand-ins as the device.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class CastTest {
    /**
     * The stream the receiver should load with the stub data unchanged; the test that marks the
     * radio live expects the MP3 stream instead.
     */
    private static final String HLS = "https://stream.radio.example/hls/mainstation/live.m3u8";
    /**
     * Counted in driver.actions: the service is told to stop local playback when a cast takes
     * over, and CAST_ENDED marks each cast that ends.
     */
    private static final String STOP_LOCAL = "hu.dortetra.radio.action.STOP_LOCAL_FOR_CAST";
    private static final String CAST_ENDED = "hu.dortetra.radio.action.CAST_ENDED";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private AppDriver driver;

    @After
    public void tearDown() {
        // The shared session manager, the advertised device and every static CastController field
        // survive between tests. Each is reset here so the next test does not start with a live
        // session, a loading flag or old metadata timing.
        driver.close();
        sessions().endCurrentSession(true);
        CastContext.setAvailableDevice(null);
        CastController.resetCast(driver.app);
        CastController.castLoading = CastController.stopped = CastController.refreshOnReconnect = false;
        CastController.pendingClosedSession = null;
        CastController.mp3Preferred = null;
        CastController.lastMetadata = "";
        CastController.lastMetadataTime = 0;
        CastController.refreshStartTime = -1;
    }

    private SessionManager sessions() {
        return CastContext.getSharedInstance(driver.app).getSessionManager();
    }

    private RemoteMediaClient receiver() {
        return sessions().getCurrentCastSession().getRemoteMediaClient();
    }

    // The app up with the page ready and the server's now-playing data in, a receiver on the network.
    private MainActivity start(File data) {
        // The device is advertised only after 3 s of running, so the now-playing data is fetched
        // while no receiver exists yet.
        driver = new AppDriver(data);
        MainActivity activity = driver.start();
        driver.pageReady();
        driver.run(3000);
        CastContext.setAvailableDevice(new CastDevice("Nappali"));
        return activity;
    }

    private void openCast() {
        // The touch comes right before the message because a touch 2 s old no longer opens the
        // chooser. The 500 ms lets the session start and the load finish.
        driver.touch();
        driver.page("{\"method\":\"openCast\"}");
        driver.run(500);
    }

    /**
     * Joins artist, title and first image URL into one string, so a mismatch shows all three at
     * once.
     */
    private static void assertShows(MediaInfo media, String artist, String title, String cover) {
        MediaMetadata shown = media.getMetadata();
        assertEquals(artist + " - " + title + " " + cover, shown.getString(MediaMetadata.KEY_ARTIST) + " - "
                + shown.getString(MediaMetadata.KEY_TITLE) + " " + shown.getImages().get(0).getUrl());
    }

    /**
     * Counts every delivery of an action over the whole test; driver.actions is never cleared in
     * this class.
     */
    private int count(String action) {
        return Collections.frequency(driver.actions, action);
    }

    private void service(String action) {
        // Starts the service directly, the way a notification or another component would, and
        // delivers the intent at once.
        driver.app.startService(new Intent(driver.app, NativeRadioService.class).setAction(action));
        driver.deliverServiceIntents();
    }

    private String toggleAction() {
        // The notification's first action is the play/pause toggle; the action of its saved intent
        // shows which state it offers.
        return shadowOf(driver.playbackNotification().actions[0].actionIntent).getSavedIntent().getAction();
    }

    private void closeActivity() {
        // Nulling the controller makes driver.close skip it. The delivery afterwards passes on any
        // intent the activity sent while stopping.
        driver.activity.pause().stop().destroy();
        driver.activity = null;
        driver.deliverServiceIntents();
    }

    @Test
    public void openCastPlaysTheStationOnTheReceiverAndStopsLocalPlayback() throws Exception {
        MainActivity activity = start(AppDriver.DATA);
        CastController cast = activity.castController;
        // The Cast context reads this receiver application id from the app's cast options.
        assertEquals("CC1AD845", cast.castContext.getCastOptions().getReceiverApplicationId());
        View button = cast.castButton;
        // The route button shares the WebView's parent but is fully transparent and one pixel
        // wide.
        assertTrue(button.getParent() == activity.webView.getParent() && button.getAlpha() == 0f
                && button.getLayoutParams().width == 1);
        driver.page("{\"method\":\"play\",\"arg\":192}");
        driver.run(2000);
        assertTrue(driver.service.get().playing);

        // The touch followed by 2 s of running makes the gesture too old, so the openCast right
        // after must start no session.
        driver.touch();
        driver.run(2000);
        driver.page("{\"method\":\"openCast\"}");
        assertNull("a touch older than 1.5 s opens no chooser", sessions().getCurrentCastSession());

        openCast();
        RemoteMediaClient client = receiver();
        MediaInfo media = client.getMediaInfo();
        assertTrue(client.isPlaying() && HLS.equals(media.getContentId()) && "application/x-mpegURL".equals(media.getContentType()));
        assertShows(media, "Éjféli Adás", "Hullámhossz", "https://stream.radio.example/api/station/1/art/1002.jpg");
        NativeRadioService service = driver.service.get();
        // Once the receiver plays, the service has been told to stop local playback and holds no
        // player while casting.
        assertTrue(count(STOP_LOCAL) > 0 && service.casting && !service.playing && service.player == null);

        driver.run(1000);
        JSONObject status = driver.lastStatus();
        // The status reports the cast as available, connected and HLS-only. Quality reads 320
        // although 192 was requested locally, and the state text names the device.
        assertTrue(status.getBoolean("castAvailable") && status.getBoolean("castConnected")
                && status.getBoolean("castHlsOnly") && status.getBoolean("playing"));
        assertEquals("Nappali", status.getString("castDevice"));
        assertEquals(320, status.getInt("quality"));
        assertEquals("Cast · Nappali", status.getString("state"));
    }

    @Test
    public void loadResultsOfStaleRequestsOrOtherSessionsAreIgnoredAndAFailedLoadShowsTheToast() {
        start(AppDriver.DATA);
        sessions().startSession();
        RemoteMediaClient first = receiver();
        // Result code 1 makes the first load fail. The second play, with code 0, supersedes it
        // before the looper runs, so no toast appears and STOP_LOCAL_FOR_CAST is sent once.
        first.resultCode = 1;
        driver.page("{\"method\":\"play\",\"arg\":320}");
        first.resultCode = 0;
        driver.page("{\"method\":\"play\",\"arg\":320}");
        driver.run(500);
        assertNull("the failure of a superseded load is ignored", ShadowToast.getLatestToast());
        assertTrue(first.isPlaying() && driver.service.get().casting && count(STOP_LOCAL) == 1);

        // The play goes out, then the session is replaced before its result is processed. The late
        // result belongs to the old session, so its stream is stopped there once and casting turns
        // off.
        driver.page("{\"method\":\"play\",\"arg\":320}");
        sessions().endCurrentSession(true);
        sessions().startSession();
        driver.run(500);
        assertEquals("the old session's late result stops our stream there", 1, first.stops);
        assertFalse(driver.service.get().casting);

        RemoteMediaClient second = receiver();
        second.resultCode = 1;
        // A failure in the current session shows the load-failed toast and clears both the static
        // loading flag and the service's casting flag.
        driver.page("{\"method\":\"play\",\"arg\":320}");
        driver.run(500);
        assertEquals(driver.app.getString(0x7f0f00ac), ShadowToast.getTextOfLatestToast());
        assertFalse(CastController.castLoading || driver.service.get().casting);
    }

    @Test
    public void watchdogReloadsAFinishedReceiverWithDoublingBackoffAndEndsWhenTheReceiverLeavesTheStation() {
        start(AppDriver.DATA);
        openCast();
        closeActivity();
        RemoteMediaClient client = receiver();
        client.resultCode = 1;
        // With the receiver finished and every load failing, the loop polls every 100 ms for 42 s
        // and records the time between successive loads. loaded is reset each step so that each
        // load is seen once.
        client.setPlayerState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
        client.loaded = null;
        List<Long> gaps = new ArrayList<>();
        for (long i = 0, last = 0; i < 420; i++, client.loaded = null) {
            driver.run(100);
            if (client.loaded != null && last > 0) gaps.add(SystemClock.elapsedRealtime() - last);
            if (client.loaded != null) last = SystemClock.elapsedRealtime();
        }
        // The expected gaps of 5, 10 and 15 s pin down how the watchdog's wait grows between
        // failed reloads.
        assertEquals("reloads 5, 10 and 15 s apart", java.util.Arrays.asList(5000L, 10000L, 15000L), gaps);

        // Once loads succeed, the watchdog's next retry brings back the HLS stream without ending
        // the cast.
        client.resultCode = 0;
        driver.run(27000);
        assertTrue(client.isPlaying() && HLS.equals(client.getMediaInfo().getContentId()));
        assertEquals(0, count(CAST_ENDED));

        // Loading other media on the receiver counts as leaving the station: the cast ends, but
        // the other media keeps playing and is not stopped.
        client.load(new MediaLoadRequestData.Builder().setMediaInfo(new MediaInfo.Builder("https://other.example/a.mp3").build()).build());
        driver.run(5000);
        assertEquals("other media ends our cast and is left playing", 1, count(CAST_ENDED));
        assertTrue(client.isPlaying() && client.stops == 0 && !driver.service.get().casting);

        // With a session present, PLAY_320 from the service casts again instead of playing
        // locally.
        service("hu.dortetra.radio.action.PLAY_320");
        driver.run(500);
        assertTrue(driver.service.get().casting);
        // An idle state with reason 2, which the assertion message calls a stopped receiver, ends
        // the cast a second time.
        client.setPlayerState(MediaStatus.PLAYER_STATE_IDLE, 2);
        driver.run(5000);
        assertEquals("a stopped receiver ends the cast", 2, count(CAST_ENDED));
        assertFalse(driver.service.get().casting);
    }

    @Test
    public void watchdogDeliversAStopAfterReconnectingAndGivesALostSessionSixtySeconds() {
        start(AppDriver.DATA);
        openCast();
        closeActivity();
        RemoteMediaClient client = receiver();
        // While the session is suspended, the stop cannot reach the receiver. It still has no stop
        // after 10 s, and receives one within 5 s of the session resuming.
        sessions().suspendSession();
        service("hu.dortetra.radio.action.STOP_PLAYBACK");
        driver.run(10000);
        assertEquals(0, client.stops);
        sessions().resumeSession();
        driver.run(5000);
        assertEquals("the stop owed to the receiver is sent once it is back", 1, client.stops);
        assertFalse(client.isPlaying());

        service("hu.dortetra.radio.action.PLAY_320");
        driver.run(500);
        assertTrue(client.isPlaying() && driver.service.get().casting);
        int ended = count(CAST_ENDED);
        // The session is suspended for 30 s and then ended. Casting still holds 20 s after the
        // end, 50 s after the suspension, and stops within the next 15 s. That places the limit
        // between 50 and 65 s after the session was lost, not counted from its end.
        sessions().suspendSession();
        driver.run(30000);
        sessions().endCurrentSession(true);
        driver.run(20000);
        assertEquals(ended, count(CAST_ENDED));
        assertTrue(driver.service.get().casting);
        driver.run(15000);
        assertEquals(ended + 1, count(CAST_ENDED));
        assertFalse(driver.service.get().casting);
    }

    @Test
    public void receiverMetadataFollowsTrackChangesAtMostEveryFiveSeconds() throws Exception {
        // Works on a copy of the stub data so the edits stay local. Marking the radio live makes
        // the receiver get the MP3 stream instead of HLS.
        File data = AppDriver.copyData(folder.newFolder());
        Files.write(data.toPath().resolve("www.radio.example/api/live-video.php"),
                "{\"ok\":true,\"radio_stream_live\":true}".getBytes(StandardCharsets.UTF_8));
        start(data);
        openCast();
        RemoteMediaClient client = receiver();
        assertEquals("https://stream.radio.example/listen/mainstation/radio.mp3 audio/mpeg",
                client.getMediaInfo().getContentId() + " " + client.getMediaInfo().getContentType());
        // Waits up to 10 s for the first metadata update and notes when it went out.
        driver.runUntil(10_000, () -> client.updatedItems != null);
        assertNotNull("the receiver gets the current track", client.updatedItems);
        long first = CastController.lastMetadataTime;

        client.updatedItems = null;
        Path nowPlaying = data.toPath().resolve("stream.radio.example/api/nowplaying/1");
        // The now-playing file is rewritten with a new art id, artist and title, and FORCE_REFRESH
        // makes the service fetch it.
        String next = new String(Files.readAllBytes(nowPlaying), StandardCharsets.UTF_8)
                .replace("1002", "1003").replace("Éjféli Adás", "Csillagpor").replace("Hullámhossz", "Hajnali jel");
        Files.write(nowPlaying, next.getBytes(StandardCharsets.UTF_8));
        service("hu.dortetra.radio.action.FORCE_REFRESH");
        // Real sleeps give the background fetch time to reach the server. Idling the main looper
        // runs only tasks already due, so castStation changes without the clock moving.
        for (int i = 0; i < 100 && !"Csillagpor".equals(CastController.castStation); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Csillagpor", CastController.castStation);
        assertNull("held back within 5 s of the last update", client.updatedItems);
        // The next receiver tick at least 5 s after the last update sends it; ticks are 5 s apart.
        driver.runUntil(10_000, () -> client.updatedItems != null);
        assertTrue(CastController.lastMetadataTime - first >= 5000L);
        assertShows(client.updatedItems[0].getMedia(), "Csillagpor", "Hajnali jel", "https://stream.radio.example/api/station/1/art/1003.jpg");
    }

    @Test
    public void appControlsDriveTheReceiverAndSessionEndReturnsLocalControl() throws Exception {
        start(AppDriver.DATA);
        openCast();
        RemoteMediaClient client = receiver();
        // Page volume 37 becomes receiver volume 0.37. Setting the receiver to 0.5 shows up as 50
        // in the next status.
        driver.page("{\"method\":\"setVolume\",\"arg\":37}");
        assertEquals(0.37, sessions().getCurrentCastSession().getVolume(), 1e-9);
        sessions().getCurrentCastSession().setVolume(0.5);
        driver.page("{\"method\":\"requestStatus\"}");
        assertEquals("the page shows the receiver's volume", 50, driver.lastStatus().getInt("volume"));

        // While casting, the notification toggle offers pause; firing it stops the receiver and
        // ends the cast.
        assertEquals("hu.dortetra.radio.action.PAUSE_PLAYBACK", toggleAction());
        driver.playbackNotification().actions[0].actionIntent.send();
        driver.deliverServiceIntents();
        assertEquals("pause stops the receiver", 1, client.stops);
        assertEquals(1, count(CAST_ENDED));

        driver.page("{\"method\":\"play\",\"arg\":320}");
        driver.run(500);
        assertTrue(client.isPlaying() && driver.service.get().casting);
        // The page's stop also reaches the receiver, raising its stop count to 2.
        driver.page("{\"method\":\"stop\"}");
        assertEquals("stop stops the receiver", 2, client.stops);

        driver.page("{\"method\":\"play\",\"arg\":320}");
        driver.run(500);
        assertTrue(driver.service.get().casting);
        // Ending the session from the Cast side hands control back: CAST_ENDED a third time, the
        // toggle back to PLAY_320, and a status with no device and a state that is not Cast.
        sessions().endCurrentSession(true);
        driver.run(1000);
        assertEquals(3, count(CAST_ENDED));
        assertFalse(driver.service.get().casting);
        assertEquals("hu.dortetra.radio.action.PLAY_320", toggleAction());
        JSONObject status = driver.lastStatus();
        assertFalse(status.getBoolean("castConnected"));
        assertEquals("", status.getString("castDevice"));
        assertFalse(status.getString("state").startsWith("Cast"));
    }
}
