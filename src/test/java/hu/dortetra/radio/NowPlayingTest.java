/*
 * Robolectric tests of NativeRadioService's now-playing pipeline, from the fetched JSON to the
 * pushed status, the media session and the playback notification. AppDriver answers fetches from a
 * data folder laid out as host/path, so write() and image() change what the service receives.
 * Tests either run on the bundled AppDriver.DATA or use startWith to copy it to a temporary
 * folder, edit it and only then start the app. Service actions are sent as intents through send(),
 * and driver.run and runUntil advance the scheduled work. close() resets the static
 * CastController.mp3Preferred so that one test's live flag cannot leak into the next.
 */
package hu.dortetra.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadata;

import a0.C_2;
import a0.Z_2;

import app.radio.CastController;
import app.radio.RadioTask;
import app.radio.TrackMetadata;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Instant;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

// Now playing: the now-playing and history APIs, the live-video flag, cover art and the
// audible-entry match, as the status, media session and notification show them.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, RecordingMediaSession.class})
public class NowPlayingTest {
    // The now-playing API prefix. The suffix is the station id, and the tests use "1" and
    // "mainstation".
    private static final String NOW_PLAYING = "stream.radio.example/api/nowplaying/";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    // Stays null until a test creates it, which is why close() checks it.
    private AppDriver driver;
    private File data;

    @After
    public void close() {
        if (driver != null) driver.close();
        CastController.mp3Preferred = null;
    }

    @Test
    public void startShowsTheServersNowPlayingInStatusSessionAndNotification() throws Exception {
        driver = new AppDriver(AppDriver.DATA);
        driver.start();
        driver.pageReady();
        // Waits until the bundled cover has been decoded into the service's album art.
        driver.runUntil(5000, () -> svc().albumArt != null && svc().albumArt.getWidth() == 16);
        JSONObject status = driver.lastStatus();
        // The status cover URL carries the track key as the mmx_track query parameter.
        String cover = "https://stream.radio.example/api/station/1/art/1002.jpg?mmx_track=1002";
        assertEquals("\u00c9jf\u00e9li Ad\u00e1s", status.getString("artist"));
        assertEquals("Hull\u00e1mhossz", status.getString("title"));
        assertEquals("\u00c9jf\u00e9li Ad\u00e1s - Hull\u00e1mhossz", status.getString("fullTitle"));
        assertEquals(cover, status.getString("coverUrl"));
        assertEquals("Csillagpor - Hajnali jel", status.getString("next"));
        assertEquals("https://www.radio.example/og_image.jpg", status.getString("nextCoverUrl"));
        assertEquals(12, status.getInt("listenersCurrent"));
        // The fetched duration is 180 s with 42 s elapsed, so remaining is 180 - 42 = 138. The
        // notification below shows this as -2:18.
        assertEquals(180, status.getInt("duration"));
        assertEquals(42, status.getInt("elapsed"));
        assertEquals(138, status.getInt("remaining"));
        assertEquals("1002", status.getString("trackKey"));
        // The now-playing song_history and the history API both fill the history: either may be the latest.
        assertTrue(status.getString("history").contains("\u2022 K\u00f6d\u00f6s Utca - Neon es\u0151\n"));
        assertTrue(status.getString("historyJson").contains("\"text\":\"K\u00f6d\u00f6s Utca - Neon es\u0151\""));
        // History times in the status are in epoch seconds.
        assertTrue(status.getString("historyJson").contains("\"playedAt\":1699999790}"));

        MediaMetadata metadata = session().metadata;
        assertEquals("Hull\u00e1mhossz", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("\u00c9jf\u00e9li Ad\u00e1s", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(cover, metadata.getString(MediaMetadata.METADATA_KEY_ART_URI));
        // The session duration is in milliseconds: 180 s gives 180000.
        assertEquals(180_000L, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals(svc().albumArt, metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));

        Notification notification = driver.playbackNotification();
        assertEquals("\u00c9jf\u00e9li Ad\u00e1s - Hull\u00e1mhossz", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification text combines the live label, the remaining time and the 128 kb/s
        // bitrate.
        assertEquals(driver.app.getString(R.string.live) + " -2:18 \u00b7 128 kb/s",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(16, largeIcon(notification).getWidth());
    }

    @Test
    public void nowPlayingParsingCompletesMissingFields() throws Exception {
        driver = new AppDriver(AppDriver.DATA);
        driver.start();
        NativeRadioService service = svc();
        // A payload with only an error yields null rather than a track.
        assertNull(service.parseNowPlaying("{'error':'offline'}"));
        // In this payload the text uses an en dash and there is no sh_id. The art is an http
        // address on a LAN host, only elapsed and remaining are given, the current listener count
        // is -1, and the history mixes a millisecond timestamp, an entry without a song and an
        // sh_id entry with a relative art path.
        TrackMetadata track = service.parseNowPlaying(json("{'now_playing':{'played_at':1700000000,'elapsed':30,'remaining':150,"
                + "'song':{'text':'A \u2013 B','art':'http://192.168.1.66:8000/art/7.jpg'}},"
                + "'playing_next':{'song':{'text':'C - D'}},'listeners':{'current':-1,'unique':9},"
                + "'song_history':[{'played_at':1699999000123,'duration':90,'song':{'artist':'E','title':'F'}},{'played_at':1},"
                + "{'sh_id':5,'song':{'text':'G - H','art':'/art/5.jpg'}}]}"));
        assertEquals("A", track.artist);
        assertEquals("B", track.title);
        assertEquals("A - B", track.fullTitle);
        // Without an sh_id, the key is the full title, a bar and played_at in seconds.
        assertEquals("A - B|1700000000", track.trackKey);
        // The LAN art host is replaced by the stream host over https, and the path is kept.
        assertEquals("https://stream.radio.example/art/7.jpg", track.coverUrl);
        // The duration is elapsed plus remaining: 30 + 150 = 180.
        assertEquals(180, track.duration);
        assertEquals(30, track.elapsedSeconds);
        assertEquals(1_700_000_000_000L, track.nowPlayingEntry.startMs);
        assertEquals("C - D", track.nextTitle);
        assertEquals(9, track.listeners);
        // The entry that has only played_at is dropped, leaving two entries.
        assertEquals(2, track.historyList.size());
        // A played_at value already in milliseconds is kept as is, while the key uses its seconds.
        assertEquals(1_699_999_000_123L, track.historyList.get(0).startMs);
        assertEquals("E - F|1699999000", track.historyList.get(0).key);
        assertEquals("5", track.historyList.get(1).key);
        assertEquals("https://stream.radio.example/art/5.jpg", track.historyList.get(1).coverUrl);
        assertEquals("\u2022 E - F\n\u2022 G - H", track.historyText);

        // An empty song falls back to the default artist and title. The elapsed time is duration
        // minus remaining: 200 - 50 = 150.
        track = service.parseNowPlaying(json("{'now_playing':{'sh_id':3,'duration':200,'remaining':50,'song':{}},"
                + "'live':{'listeners':-1,'listener_count':4}}"));
        assertEquals("DJ Nightwave", track.artist);
        assertEquals(service.getString(R.string.default_title), track.title);
        assertEquals(150, track.elapsedSeconds);
        // A live listener count of -1 gives way to live.listener_count. A top-level listener_count
        // works too, and without any count the value is -1.
        assertEquals(4, track.listeners);
        assertEquals(7, service.parseNowPlaying(json("{'now_playing':{},'listener_count':7}")).listeners);
        assertEquals(-1, service.parseNowPlaying(json("{'now_playing':{}}")).listeners);
    }

    @Test
    public void theFirstNowPlayingUrlThatAnswersAndParsesWins() throws Exception {
        startWith(() -> {
            // Station "1" answers with an error, so the "mainstation" answer is the one that is
            // shown.
            write(NOW_PLAYING + "1", "{'error':'no station'}");
            write(NOW_PLAYING + "mainstation", "{'now_playing':{'sh_id':11,'song':{'artist':'Second','title':'Source'}}}");
        });
        driver.runUntil(5000, () -> "11".equals(svc().trackKey));
        assertEquals("Second - Source", driver.lastStatus().getString("fullTitle"));
        // With the "1" file gone, a forced refresh still reaches "mainstation" and shows its new
        // track.
        assertTrue(new File(data, NOW_PLAYING + "1").delete());
        write(NOW_PLAYING + "mainstation", "{'now_playing':{'sh_id':12,'song':{'artist':'After','title':'Missing'}}}");
        send("FORCE_REFRESH");
        driver.run(1000);
        assertEquals("After - Missing", driver.lastStatus().getString("fullTitle"));
    }

    @Test
    public void historyApiFillsHistoryAtMostOncePerTrackIn45Seconds() throws Exception {
        startWith(() -> {
            // Removes song_history and the station "1" history, so only the mainstation history
            // API feeds the history.
            JSONObject nowPlaying = new JSONObject(Files.readString(new File(data, NOW_PLAYING + "1").toPath()));
            nowPlaying.remove("song_history");
            write(NOW_PLAYING + "1", nowPlaying.toString());
            assertTrue(new File(data, "stream.radio.example/api/station/1/history").delete());
            // One item uses song_data with a millisecond played_at, one has no song and is
            // skipped, and one uses media text with a timestamp in seconds.
            write("stream.radio.example/api/station/mainstation/history", "{'items':[{'song_data':{'artist':'X','title':'Y'},"
                    + "'played_at':1699999000123},{'foo':1},{'media':{'text':'Z - W','art':'/a.jpg'},'timestamp':1699999100}]}");
        });
        driver.runUntil(5000, () -> !svc().historyText.isEmpty());
        driver.run(500);
        JSONObject status = driver.lastStatus();
        assertEquals("\u2022 X - Y\n\u2022 Z - W", status.getString("history"));
        JSONArray history = new JSONArray(status.getString("historyJson"));
        assertEquals(1699999000L, history.getJSONObject(0).getLong("playedAt"));
        // The first item has no art and shows the current track's station art URL without the
        // mmx_track query.
        assertEquals("https://stream.radio.example/api/station/1/art/1002.jpg", history.getJSONObject(0).getString("art"));
        assertEquals("https://stream.radio.example/a.jpg", history.getJSONObject(1).getString("art"));

        write("stream.radio.example/api/station/mainstation/history", "[{'artist':'New','title':'Entry'}]");
        // A forced refresh 20 s later leaves the history unchanged. After another 26 s, about 47 s
        // in total, the new history replaces it.
        driver.run(20_000);
        send("FORCE_REFRESH");
        driver.run(1000);
        assertEquals("\u2022 X - Y\n\u2022 Z - W", driver.lastStatus().getString("history"));
        driver.run(26_000);
        send("FORCE_REFRESH");
        driver.run(1000);
        assertEquals("\u2022 New - Entry", driver.lastStatus().getString("history"));
    }

    @Test
    public void liveVideoFlagCountsOnlyWithOkAndABoolean() throws Exception {
        String flag = "www.radio.example/api/live-video.php";
        startWith(() -> write(flag, "{'ok':true,'radio_stream_live':true}"));
        driver.runUntil(5000, () -> svc().radioStreamLive != null);
        driver.run(500);
        assertTrue(driver.lastStatus().getBoolean("radioStreamLive"));
        assertEquals(Boolean.TRUE, CastController.mp3Preferred);
        // A string "false", or ok false, is ignored and the flag stays true.
        for (String ignored : new String[] {"{'ok':true,'radio_stream_live':'false'}", "{'ok':false,'radio_stream_live':false}"}) {
            write(flag, ignored);
            // Each write is followed by an 8.1 s wait and a forced refresh before the check.
            refresh(8100);
            assertEquals(Boolean.TRUE, svc().radioStreamLive);
        }
        write(flag, "{'ok':true,'radio_stream_live':false}");
        refresh(8100);
        assertEquals(false, driver.lastStatus().getBoolean("radioStreamLive"));
        assertEquals(Boolean.FALSE, CastController.mp3Preferred);
    }

    @Test
    public void coverArtIsScaledIntoSessionAndNotificationAndAStaleResultAsksAgain() throws Exception {
        startWith(() -> image("stream.radio.example/api/station/1/art/1002.jpg", 2000, 1000));
        // A 2000x1000 cover is scaled to 512x256, which keeps its 2:1 shape. The notification icon
        // keeps that shape too.
        driver.runUntil(5000, () -> svc().albumArt != null && svc().albumArt.getWidth() == 512);
        Bitmap art = svc().albumArt;
        assertEquals(256, art.getHeight());
        assertEquals(art, session().metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
        Bitmap icon = largeIcon(driver.playbackNotification());
        assertEquals(icon.getHeight() * 2, icon.getWidth());

        image("stream.radio.example/api/station/1/art/1003.jpg", 40, 20);
        write(NOW_PLAYING + "1", "{'now_playing':{'sh_id':1003,'song':{'artist':'N','title':'T',"
                + "'art':'https://stream.radio.example/api/station/1/art/1003.jpg'}}}");
        // A cover fetch is marked pending before the track changes to 1003. The change clears the
        // album art.
        svc().coverFetchPending = true;
        send("FORCE_REFRESH");
        driver.run(1000);
        assertEquals("1003", svc().trackKey);
        assertNull(svc().albumArt);
        // A late result for the old 1002 cover arrives after the change. Its bitmap is recycled
        // and a fetch for the current 40x20 cover follows.
        svc().handler.post(new RadioTask(svc(), "https://stream.radio.example/api/station/1/art/1002.jpg", "1002", art, 1));
        driver.runUntil(3000, () -> svc().albumArt != null);
        assertTrue(art.isRecycled());
        assertEquals(40, svc().albumArt.getWidth());
    }

    @Test
    public void playingShowsTheEntryTheStreamClockPointsAt() throws Exception {
        long now = Instant.now().getEpochSecond();
        // The API's current track starts 120 s in the future with elapsed -1, and the history
        // holds an entry that started 60 s ago with 200 s length.
        startWith(() -> write(NOW_PLAYING + "1", "{'now_playing':{'sh_id':2002,'played_at':" + (now + 120) + ",'elapsed':-1,"
                + "'duration':200,'song':{'artist':'Soon','title':'Next'}},'playing_next':{'song':{'text':'Later - One'}},"
                + "'song_history':[{'sh_id':2001,'played_at':" + (now - 60) + ",'duration':200,'song':{'artist':'Heard','title':'Now'}},"
                + "{'sh_id':2000,'played_at':" + (now - 400) + ",'duration':300,'song':{'artist':'Old','title':'One'}}]}"));
        driver.runUntil(5000, () -> "2002".equals(svc().trackKey));
        assertEquals("Later - One", driver.lastStatus().getString("next"));

        // While playing, the entry the stream clock points at is shown: 2001, about 62 s in. The
        // API's current track moves to next.
        send("PLAY_128");
        driver.runUntil(5000, () -> svc().playing);
        driver.run(500);
        JSONObject status = driver.lastStatus();
        assertEquals("2001", status.getString("trackKey"));
        assertEquals("Heard - Now", status.getString("fullTitle"));
        assertEquals("Soon - Next", status.getString("next"));
        assertTrue(status.toString(), Math.abs(status.getInt("elapsed") - 62) <= 8);
        assertEquals("Heard - Now", driver.playbackNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // After a pause and a refresh, the API's current track is shown again.
        send("PAUSE_PLAYBACK");
        send("FORCE_REFRESH");
        driver.run(500);
        assertEquals("Soon - Next", driver.lastStatus().getString("fullTitle"));
    }

    @Test
    public void aStreamTitleNamingAHistoryEntryShowsThatEntryWhenThePlayerKnowsNoBuffer() throws Exception {
        long now = Instant.now().getEpochSecond();
        startWith(() -> {
            // The stream title differs in case and dash from the history entry it names.
            write("stream.radio.example/listen/mainstation/128kbps.title", "m\u00e1k gyula \u2013 NY\u00c1RV\u00c9G");
            assertTrue(new File(data, "stream.radio.example/api/station/1/history").delete());
        });
        // Waits up to 20 s for the bundled track and the live flag before the next now-playing
        // answer is written.
        driver.runUntil(20_000, () -> "1002".equals(svc().trackKey) && svc().radioStreamLive != null);
        // The entry that the title names comes with the history refresh that the title asks for.
        write(NOW_PLAYING + "1", "{'now_playing':{'sh_id':3002,'played_at':" + (now - 10) + ",'elapsed':10,'duration':200,"
                + "'song':{'artist':'Friss','title':'Dal'}},'song_history':[{'sh_id':3001,'played_at':" + (now - 200)
                + ",'duration':300,'song':{'artist':'M\u00e1k Gyula','title':'Ny\u00e1rv\u00e9g'}}]}");
        send("PLAY_128");
        C_2 player = svc().player;
        // What the library reports while it knows no buffered duration.
        player.X = new Z_2(player.X.a, player.X.e, -9223372036854775807L);
        driver.runUntil(20_000, () -> "3001".equals(svc().trackKey));
        driver.run(500);
        JSONObject status = driver.lastStatus();
        assertEquals("m\u00e1k gyula \u2013 NY\u00c1RV\u00c9G", svc().lastStreamTitle);
        assertEquals("M\u00e1k Gyula - Ny\u00e1rv\u00e9g", status.getString("fullTitle"));
        assertEquals("Friss - Dal", status.getString("next"));
        // The elapsed time is checked within 8 s.
        assertTrue(status.toString(), Math.abs(status.getInt("elapsed") - 189) <= 8);
        assertTrue(status.getString("history").contains("\u2022 M\u00e1k Gyula - Ny\u00e1rv\u00e9g"));
        assertEquals("M\u00e1k Gyula - Ny\u00e1rv\u00e9g", driver.playbackNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    // Lets setup lambdas throw checked exceptions such as IO errors.
    private interface Setup {
        void run() throws Exception;
    }

    // The edits run before the driver starts, so the first fetches already see them.
    private void startWith(Setup setup) throws Exception {
        data = AppDriver.copyData(folder.getRoot());
        setup.run();
        driver = new AppDriver(data);
        driver.start();
        driver.pageReady();
    }

    // Creates missing parent folders. The content goes through json(), so single quotes become
    // double quotes.
    private void write(String path, String json) throws Exception {
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), json(json));
    }

    private void image(String path, int width, int height) throws Exception {
        // Writes a blank RGB JPEG. Only its size matters to the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", new File(data, path));
    }

    private static String json(String text) {
        // Replaces every single quote, so test text cannot contain an apostrophe.
        return text.replace('\'', '"');
    }

    private void refresh(long afterMs) {
        driver.run(afterMs);
        send("FORCE_REFRESH");
        driver.run(1000);
    }

    private NativeRadioService svc() {
        return driver.service.get();
    }

    private RecordingMediaSession session() {
        return Shadow.extract(svc().mediaSession);
    }

    private void send(String action) {
        // Actions are sent under the app's action prefix. deliverServiceIntents then hands the
        // queued intent to the service.
        driver.app.startService(new Intent(driver.app, NativeRadioService.class).setAction("hu.dortetra.radio.action." + action));
        driver.deliverServiceIntents();
    }

    private Bitmap largeIcon(Notification notification) {
        // The large icon is loaded as a BitmapDrawable so its bitmap size can be checked.
        return ((BitmapDrawable) notification.getLargeIcon().loadDrawable(driver.app)).getBitmap();
    }
}
