/*
 * Drives NativeRadioService through AppDriver under Robolectric, starting it either from the
 * page's JSON messages or from intents with the "hu.dortetra.radio.action." prefix. It then checks
 * the player's URL and headers, the media session state, the notification texts and the status
 * sent back to the page. The helpers share one driver field. Always call start (or the inline
 * setup in the first test) before svc(), send or awaitPlaying, and call svc() again after
 * recreateService, because the instance changes. Timing comes from driver.run and
 * ShadowLooper.idleMainLooper, so every delay is simulated looper time. Log counts from ShadowLog
 * stand in for events the code does not expose.
 */
package hu.dortetra.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import app.radio.CastController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

// The playback service: its intents, notification actions, media session, saved state, audio
// focus, reconnects and analytics, against the local server.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, RecordingMediaSession.class})
public class PlaybackServiceTest {
    // Every expected player URL is this base followed by a path, e.g. STREAM +
    // "hls/mainstation/live.m3u8".
    private static final String STREAM = "https://stream.radio.example/";
    // This is the Accept value expected for both MP3 paths. It is also the key that decides, in
    // the quality loop, whether Icy-MetaData must be "1".
    private static final String MP3 = "audio/mpeg,*/*";
    // Tests that delete or rewrite data files work on a copy made under this folder, so
    // AppDriver.DATA itself is never changed.
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private AppDriver driver;

    // CastController.mp3Preferred is a static field. It is reset here so each test begins with it
    // null, whatever the previous test left.
    @After
    public void close() {
        // A test can fail before it assigns driver, so null is possible here.
        if (driver != null) driver.close();
        CastController.mp3Preferred = null;
    }

    @Test
    public void playsEachQualityAndObeysTheNotificationAndSessionButtons() throws Exception {
        driver = new AppDriver(AppDriver.DATA);
        driver.start();
        driver.pageReady();
        // Waits up to 5000 ms for the service to set radioStreamLive. The live-video test ties
        // this field to the live-video.php file.
        driver.runUntil(5000, () -> svc().radioStreamLive != null);
        // Each row holds the quality argument, the path under STREAM, the expected Accept header
        // and the suffix of the notification text. For example, "16" must play flac.ogg with the
        // Ogg/FLAC Accept list and end its text with " · FLAC 16 bit".
        String[][] cases = {{"128", "listen/mainstation/128kbps", MP3, "128 kb/s"},
                {"192", "listen/mainstation/radio.mp3", MP3, "192 kb/s"},
                {"320", "hls/mainstation/live.m3u8", "application/vnd.apple.mpegurl,application/x-mpegURL,audio/aac,*/*", "320 kb/s"},
                {"16", "listen/mainstation/flac.ogg", "audio/ogg,application/ogg,audio/flac,*/*", "FLAC 16 bit"}};
        String playingText = driver.app.getString(R.string.state_playing);
        for (String[] c : cases) {
            // The quality goes into the JSON unquoted, so the page sends a number such as 320, not
            // the string "320".
            driver.page("{\"method\":\"play\",\"arg\":" + c[0] + "}");
            awaitPlaying();
            Map<String, String> headers = svc().player.source.h.c;
            assertEquals(STREAM + c[1], url());
            assertEquals(c[2], headers.get("Accept"));
            // Only the two rows whose Accept equals MP3 (128 and 192) expect "1". The HLS and FLAC
            // rows expect the header to be absent (null).
            assertEquals(MP3.equals(c[2]) ? "1" : null, headers.get("Icy-MetaData"));
            assertEquals("no-cache, no-store, max-age=0", headers.get("Cache-Control"));
            assertEquals("StreamRadioAndroidNative/2.1.17-exoplayer", svc().player.source.h.d);
            assertEquals(PlaybackState.STATE_PLAYING, session().state.getState());
            assertEquals(playingText, subText());
            assertTrue(text().endsWith(" \u00b7 " + c[3]));
            // Runs 200 ms so a status message reaches the page before lastStatus is read.
            driver.run(200);
            JSONObject status = driver.lastStatus();
            assertTrue(status.getBoolean("playing"));
            // The status echoes the argument as a number, e.g. 320 for the third row.
            assertEquals(Integer.parseInt(c[0]), status.getInt("quality"));
            assertEquals(playingText, status.getString("state"));
        }
        driver.page("{\"method\":\"setVolume\",\"arg\":30}");
        // The page volume is a percentage, so 30 becomes 0.3f on the player, within a 0.001
        // tolerance.
        assertEquals(0.3f, svc().player.volume, 0.001f);

        // After the loop the last quality played is 16. While playing, the first notification
        // action must be titled pause.
        Notification notification = driver.playbackNotification();
        assertEquals(driver.app.getString(R.string.pause), notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        // Sending the PendingIntent only queues a service start. deliverServiceIntents makes the
        // service handle it before the assertions.
        driver.deliverServiceIntents();
        assertNull(svc().player);
        assertEquals(PlaybackState.STATE_PAUSED, session().state.getState());
        assertEquals(driver.app.getString(R.string.state_paused), subText());
        assertEquals(driver.app.getString(R.string.play), driver.playbackNotification().actions[0].title.toString());
        // After the pause, sending the second action resumes playback. The URL check expects 128
        // kb/s rather than the FLAC quality played just before.
        driver.playbackNotification().actions[1].actionIntent.send();
        driver.deliverServiceIntents();
        awaitPlaying();
        assertEquals(STREAM + "listen/mainstation/128kbps", url());

        // A session pause both releases the player and clears wantedPlayback, so nothing restarts
        // on its own. onPlay then starts 128 kb/s again.
        session().callback.onPause();
        assertNull(svc().player);
        assertFalse(svc().wantedPlayback);
        session().callback.onPlay();
        awaitPlaying();
        assertEquals(STREAM + "listen/mainstation/128kbps", url());
        session().callback.onStop();
        assertNull(svc().player);
        // After onStop the sub text is the ready text, yet the session state reads STATE_PAUSED
        // rather than a stopped state.
        assertEquals(driver.app.getString(R.string.state_ready), subText());
        assertEquals(PlaybackState.STATE_PAUSED, session().state.getState());
    }

    @Test
    public void liveVideoFlagDecidesWhichQualityPlays() throws Exception {
        File data = AppDriver.copyData(folder.getRoot());
        File flag = new File(data, "www.radio.example/api/live-video.php");
        // The assertTrue fails fast if the copied data lacks the flag file.
        assertTrue(flag.delete());
        start(data);
        send(action("PLAY_320"));
        awaitPlaying();
        // With no flag file, radioStreamLive stays null and a request for 320 plays the radio.mp3
        // path instead of HLS.
        assertNull(svc().radioStreamLive);
        assertEquals(STREAM + "listen/mainstation/radio.mp3", url());

        Files.writeString(flag.toPath(), "{\"ok\":true,\"radio_stream_live\":false}");
        refreshFlag();
        // A flag saying false lets 320 play the HLS playlist.
        assertEquals(Boolean.FALSE, svc().radioStreamLive);
        assertEquals(STREAM + "hls/mainstation/live.m3u8", url());

        Files.writeString(flag.toPath(), "{\"ok\":true,\"radio_stream_live\":true}");
        refreshFlag();
        // A flag saying true moves the current quality to 192 and plays radio.mp3.
        assertEquals(192, svc().quality);
        assertEquals(STREAM + "listen/mainstation/radio.mp3", url());
        a0.C_2 player = svc().player;
        send(action("PLAY_192"));
        // Asking for the quality already playing keeps the same player object.
        assertSame(player, svc().player);
        send(action("PLAY_128"));
        awaitPlaying();
        // Asking for 128 builds a new player, yet while the flag is true the URL is still
        // radio.mp3.
        assertNotSame(player, svc().player);
        assertEquals(STREAM + "listen/mainstation/radio.mp3", url());
    }

    @Test
    public void savesAndRestoresQualityVolumeAndWantedPlayback() throws Exception {
        start(AppDriver.DATA);
        send(action("PLAY_FLAC"));
        awaitPlaying();
        // Each pair is a requested volume and the value the service keeps: 250 clamps to 100, -5
        // to 0, and 35 stays 35. The player gets that value divided by 100.
        int[][] volumes = {{250, 100}, {-5, 0}, {35, 35}};
        for (int[] v : volumes) {
            send(action("SET_VOLUME").putExtra("volume", v[0]));
            assertEquals(v[1], svc().volume);
            assertEquals(v[1] / 100f, svc().player.volume, 0.001f);
        }
        recreateService();
        // The recreated service must restore quality 16 and volume 35 and resume by itself,
        // because playback was wanted when it was destroyed.
        driver.runUntil(8000, () -> svc().quality == 16 && svc().player != null && svc().player.d());
        assertEquals(STREAM + "listen/mainstation/flac.ogg", url());
        assertEquals(0.35f, svc().player.volume, 0.001f);

        send(action("PAUSE_PLAYBACK"));
        recreateService();
        driver.run(1000);
        // A pause before recreation means the new service does not start a player, but it still
        // restores quality 16.
        assertNull(svc().player);
        assertEquals(16, svc().quality);
        // commit writes synchronously, so the invalid quality 64 is stored before the next service
        // reads it. That service falls back to 128.
        svc().getSharedPreferences("dortetra_radio_native_state", 0).edit().putInt("quality", 64).commit();
        recreateService();
        assertEquals(128, svc().quality);
    }

    @Test
    public void audioFocusLossStopsTransientLossSuspendsAndGainResumes() throws Exception {
        start(AppDriver.DATA);
        send(action("PLAY_128"));
        awaitPlaying();
        ShadowAudioManager audio = shadowOf(driver.app.getSystemService(AudioManager.class));
        // The listener is taken from the last AudioFocusRequest that ShadowAudioManager recorded.
        // Calling it directly stands in for the system changing focus.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        // The text read through this resource id is what the sub text and the page state must show
        // while playback is suspended.
        String suspended = driver.app.getString(0x7f0f00ab);
        // A transient loss releases the player but keeps the intent to play, so a later gain
        // resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        driver.run(200);
        assertNull(svc().player);
        assertEquals(suspended, subText());
        assertEquals(suspended, driver.lastStatus().getString("state"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        awaitPlaying();

        // A permanent loss also clears wantedPlayback. The gain that follows therefore starts
        // nothing within 1000 ms.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(svc().player);
        assertFalse(svc().wantedPlayback);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        driver.run(1000);
        assertNull(svc().player);

        // A delayed focus grant leaves the play request waiting in the suspended state until a
        // gain arrives.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        send(action("PLAY_128"));
        driver.run(1000);
        assertNull(svc().player);
        assertEquals(suspended, subText());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        awaitPlaying();
    }

    @Test
    public void streamErrorsReconnectWithDoublingBackoff() throws Exception {
        File data = AppDriver.copyData(folder.getRoot());
        File stream = new File(data, "stream.radio.example/listen/mainstation/128kbps");
        byte[] audio = Files.readAllBytes(stream.toPath());
        // Deleting the stream file makes each connect attempt log a 404. The bytes are kept so the
        // file can be restored later.
        assertTrue(stream.delete());
        start(data);
        send(action("PLAY_128"));
        List<Long> connects = new ArrayList<>(), errors = new ArrayList<>();
        // The loop advances 100 ms per step, for at most 12 s, until four connects are seen. Each
        // newly counted log line is stamped with the current uptime, so every timestamp is
        // accurate to one step.
        for (int step = 0; step < 120 && connects.size() < 4; step++) {
            driver.run(100);
            long now = SystemClock.uptimeMillis();
            while (errors.size() < logs("Stream HTTP error; status=404")) errors.add(now);
            while (connects.size() < logs("Connecting live radio")) connects.add(now);
        }
        // The delay from error i to connect i+1 must double from 1200 ms, giving 1200, 2400 and
        // 4800 ms, each within 100 ms.
        for (int i = 0; i < 3; i++) assertEquals(1200L << i, connects.get(i + 1) - errors.get(i), 100);
        driver.run(300);
        assertEquals(driver.app.getString(R.string.state_reconnecting), subText());
        Files.write(stream.toPath(), audio);
        // If the doubling continues, the next wait is 1200 << 3 = 9600 ms, which fits inside the
        // 12 000 ms allowed here.
        driver.runUntil(12_000, () -> svc().player != null && svc().player.d());
        assertEquals(driver.app.getString(R.string.state_playing), subText());
    }

    @Test
    public void stalledStreamRestartsAfter45SecondsWithoutProgress() throws Exception {
        File data = AppDriver.copyData(folder.getRoot());
        // An empty file lets the request succeed but delivers no audio bytes.
        Files.write(new File(data, "stream.radio.example/listen/mainstation/128kbps").toPath(), new byte[0]);
        start(data);
        send(action("PLAY_128"));
        driver.run(500);
        a0.C_2 player = svc().player;
        // At 40 s the player must be unchanged, with d() still false.
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        assertSame(player, svc().player);
        assertFalse(player.d());
        // Another 11 s brings the total to 51 s, past the 45 s limit, so a new player must exist
        // and exactly one stall restart must be logged.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertNotSame(player, svc().player);
        assertEquals(1, logs("Restarting live playback: stalled live stream"));
    }

    @Test
    public void offlinePlaybackWaitsForTheNetworkAndResumesOnConnectivity() throws Exception {
        start(AppDriver.DATA);
        network(false);
        send(action("PLAY_128"));
        // Ten seconds offline start no player, but wantedPlayback stays true so the connectivity
        // broadcast can resume playback.
        driver.run(10_000);
        assertNull(svc().player);
        assertTrue(svc().wantedPlayback);
        assertEquals(driver.app.getString(R.string.state_network_wait), subText());
        network(true);
        driver.runUntil(2000, () -> svc().player != null && svc().player.d());
        assertTrue(svc().player.d());

        // Losing the network while playing drops the player and shows the network-wait text again.
        network(false);
        driver.run(200);
        assertNull(svc().player);
        assertEquals(driver.app.getString(R.string.state_network_wait), subText());
    }

    @Test
    public void statusTickSendsStartPingAndStopEvents() throws Exception {
        start(AppDriver.DATA);
        send(action("PLAY_128"));
        awaitPlaying();
        // Idling 31 s of main-looper time must produce exactly one ping between the start and stop
        // events.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        send(action("PAUSE_PLAYBACK"));
        driver.run(500);
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("MMXRadioAnalytics")) events.add(log.msg);
        assertEquals(3, events.size());
        // The session id is the first event without its "radio_start " prefix and its final two
        // characters. For example, "radio_start abc:1" gives "abc", and all three events must
        // carry it with counters 1, 2 and 3.
        String session = events.get(0).substring("radio_start ".length(), events.get(0).length() - 2);
        assertEquals(List.of("radio_start " + session + ":1", "radio_ping " + session + ":2", "radio_stop " + session + ":3"), events);
    }

    // The live-video test calls this with no flag file and then expects radioStreamLive to be null
    // after the wait.
    private void start(File data) {
        driver = new AppDriver(data);
        driver.start();
        driver.pageReady();
        driver.runUntil(5000, () -> svc().radioStreamLive != null);
    }

    // recreateService replaces the service, so call this each time rather than keeping the
    // returned object.
    private NativeRadioService svc() {
        return driver.service.get();
    }

    private RecordingMediaSession session() {
        // Shadow.extract returns the RecordingMediaSession shadow registered in @Config, which
        // exposes the recorded state and callback.
        return Shadow.extract(svc().mediaSession);
    }

    private Intent action(String name) {
        // For example, "PLAY_320" becomes the action "hu.dortetra.radio.action.PLAY_320".
        return new Intent(driver.app, NativeRadioService.class).setAction("hu.dortetra.radio.action." + name);
    }

    private void send(Intent intent) {
        driver.app.startService(intent);
        // Delivering at once means each assertion after send sees the intent already handled.
        driver.deliverServiceIntents();
    }

    private void recreateService() {
        driver.service.destroy();
        driver.service = null;
        // The START intent brings up a fresh instance, which must read its state from the saved
        // preferences.
        send(action("START"));
    }

    private void refreshFlag() {
        // Runs 8100 ms of looper time before forcing a refresh. After the refresh it waits for
        // playback, since a flag change can restart the player.
        driver.run(8100);
        send(action("FORCE_REFRESH"));
        driver.run(1000);
        awaitPlaying();
    }

    private void network(boolean online) {
        ConnectivityManager connectivity = driver.app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // The broadcast makes the service notice the network info just set. Setting the info alone
        // is not announced.
        driver.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void awaitPlaying() {
        driver.runUntil(5000, () -> svc().player != null && svc().player.d());
        // runUntil may simply stop after 5000 ms, so this assertion is what fails the test when
        // playback never starts.
        assertTrue(svc().player.d());
    }

    private long logs(String start) {
        // Counts are cumulative over the whole test, which is why the backoff loop compares them
        // with the sizes of its lists.
        return ShadowLog.getLogsForTag("MMXRadioPlayback").stream().filter(log -> log.msg.startsWith(start)).count();
    }

    private String url() {
        return svc().player.source.g.a.toString();
    }

    private String subText() {
        // String.valueOf turns a missing extra into "null" instead of throwing, so the assertion
        // fails with a readable value.
        return String.valueOf(driver.playbackNotification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
    }

    private String text() {
        return String.valueOf(driver.playbackNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
