/*
 * Runs live radio playback as a foreground Android service. Intents arriving at onStartCommand
 * choose a quality, pause, stop, hand playback to Cast or change the volume, and
 * startPlaybackForQuality builds a new player for the chosen stream URL after stopPlayer tears the
 * old one down. Background work is split three ways: a single-thread scheduler runs a periodic
 * task and history refresh jobs, a two-thread pool runs history and cover-art jobs, and the
 * main-thread handler runs the tick, status, now-playing sync and reconnect tasks. Now-playing
 * JSON is parsed into TrackMetadata, matched to what is audible by syncNowPlaying, and merged into
 * the shared display fields by applyNowPlaying. Those fields then feed the media session, the
 * notification and a permission-protected status broadcast.
 */
package hu.dortetra.radio;

import compat.ServiceStarter;

import foreground.ForegroundCompat;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import G.d_2;

import tasks.StatusReceiver;
import L2.m_2;

import app.radio.AnalyticsExecutor;
import app.radio.AudioFocusListener;
import app.radio.CastController;
import app.radio.ClientState;
import app.radio.CompatApi;
import app.radio.MediaSessionCallback;
import app.radio.PlaybackTicker;
import app.radio.PlaybackTracker;
import app.radio.PlaylistEntry;
import app.radio.RadioPlayerListener;
import app.radio.RadioPush;
import app.radio.RadioTask;
import app.radio.ServiceFactory;
import app.radio.ServiceTask;
import app.radio.StateUpdateTask;
import app.radio.StreamUrlUtil;
import app.radio.TimestampPair;
import app.radio.TrackMetadata;
import app.radio.TrackUpdateTask;

import T.P_2;
import T.Q_2;
import T.v_2;

import V.c_2;

import W.a_2;

import a0.C_2;
import a0.H_2;
import a0.I_2;
import a0.Z_2;
import a0.h0_2;
import a0.k_2;
import a0.o_2;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.exoplayer.hls.HlsMediaSource;

import e0.j_2;

import f0.i_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import l2.T_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The flags wantedPlayback, uiVisible, casting and destroyed are volatile so threads other than
 * the one that set them see each change. The three AtomicBoolean pending flags each guard one kind
 * of queued background job, so a new job of that kind is only queued while its flag is clear.
 */
public class NativeRadioService extends Service {
    /**
     * Intent actions handled by onStartCommand; the notification's buttons send the play, pause
     * and stop actions back to this service through PendingIntents.
     */
    private static final String ACTION_UI_VISIBLE = "hu.dortetra.radio.action.UI_VISIBLE";
    private static final String ACTION_UI_HIDDEN = "hu.dortetra.radio.action.UI_HIDDEN";
    private static final String ACTION_REQUEST_STATUS = "hu.dortetra.radio.action.REQUEST_STATUS";
    private static final String ACTION_FORCE_REFRESH = "hu.dortetra.radio.action.FORCE_REFRESH";
    private static final String ACTION_PLAY_128 = "hu.dortetra.radio.action.PLAY_128";
    private static final String ACTION_PLAY_192 = "hu.dortetra.radio.action.PLAY_192";
    private static final String ACTION_PLAY_320 = "hu.dortetra.radio.action.PLAY_320";
    private static final String ACTION_PLAY_FLAC = "hu.dortetra.radio.action.PLAY_FLAC";
    private static final String ACTION_PAUSE_PLAYBACK = "hu.dortetra.radio.action.PAUSE_PLAYBACK";
    private static final String ACTION_STOP_PLAYBACK = "hu.dortetra.radio.action.STOP_PLAYBACK";
    private static final String ACTION_SET_VOLUME = "hu.dortetra.radio.action.SET_VOLUME";
    private static final String ACTION_START = "hu.dortetra.radio.action.START";
    private static final String ACTION_STOP_LOCAL_FOR_CAST = "hu.dortetra.radio.action.STOP_LOCAL_FOR_CAST";
    private static final String ACTION_CAST_ENDED = "hu.dortetra.radio.action.CAST_ENDED";

    private static final String OFFICIAL_MODERN_WEB = "https://stream.radio.example/listen/mainstation/radio.mp3";

    private static final String OFFICIAL_LIVE_128 = "https://stream.radio.example/listen/mainstation/128kbps";

    /**
     * The 192 quality shares its URL with OFFICIAL_MODERN_WEB, so choosing 192 and that constant
     * open the same stream.
     */
    private static final String OFFICIAL_LIVE_192 = OFFICIAL_MODERN_WEB;

    /**
     * Quality 320 is the only quality served as an HLS playlist; startPlaybackForQuality gives
     * only this quality the HLS source factory and the extra item configuration.
     */
    private static final String OFFICIAL_LIVE_320 = "https://stream.radio.example/hls/mainstation/live.m3u8";

    /**
     * Quality code 16 selects this stream throughout the service, and the notification labels that
     * code as FLAC 16 bit.
     */
    private static final String OFFICIAL_LIVE_FLAC = "https://stream.radio.example/listen/mainstation/flac.ogg";
    /**
     * Default artwork, used whenever a cover URL is missing, blank or rejected by normalizeArtUrl,
     * and as the initial cover and next-cover value.
     */
    private static final String OG_IMAGE = "https://www.radio.example/og_image.jpg";

    /**
     * fetchNowPlaying tries these in order and stops at the first source that returns a 2xx
     * response which parses into metadata.
     */
    public static final String[] NOWPLAYING_URLS = new String[]{
            "https://stream.radio.example/api/nowplaying/1",
            "https://stream.radio.example/api/nowplaying/mainstation"
    };

    /**
     * fetchHistory tries each URL in order until one yields at least one usable entry; the
     * variants differ only in how the row limit of 14 is asked for, and parseHistory keeps at most
     * 14 items whatever the server returns.
     */
    public static final String[] HISTORY_URLS = new String[]{
            "https://stream.radio.example/api/station/1/history?rows=14",
            "https://stream.radio.example/api/station/1/history?limit=14",
            "https://stream.radio.example/api/station/1/history?per_page=14",
            "https://stream.radio.example/api/station/1/history",
            "https://stream.radio.example/api/station/mainstation/history?rows=14",
            "https://stream.radio.example/api/station/mainstation/history?limit=14",
            "https://stream.radio.example/api/station/mainstation/history"
    };

    /**
     * Main-thread handler: the tick, status, now-playing sync and reconnect tasks, the posted
     * metadata and live-state updates, and the audio focus callbacks all run on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * player is replaced on every start and set to null by stopPlayer. radioStreamLive stays null
     * until set elsewhere; while it is null or TRUE, startPlaybackForQuality plays quality 192
     * whatever was requested. lastHistoryKey, together with lastHistoryFetch, throttles
     * fetchHistory per track.
     */
    public C_2 player; public AudioManager audioManager; public MediaSession mediaSession; public Bitmap albumArt; public Boolean radioStreamLive; public ExecutorService workers; public ScheduledExecutorService scheduler; public PowerManager.WakeLock wakeLock; public String lastHistoryKey = ""; public TrackMetadata currentTrack;
    /**
     * Added to CastController.pendingCastStateListeners in onCreate and removed in onDestroy;
     * shared Cast state is only cleared once that set is empty.
     */
    public final ServiceTask castStateListener = new ServiceTask(this, 0);
    public AnalyticsExecutor analytics; public PlaybackTracker playbackTracker; public AudioFocusRequest audioFocusRequest; public boolean hasAudioFocus;
    /**
     * liveOffsetState holds the clock offset for non-HLS streams used by syncNowPlaying. window is
     * one reused object filled by each timeline lookup. lastCatchUpCheck starts at -30000 so the
     * first HLS catch-up check is never blocked by the 30-second spacing.
     */
    public final TimestampPair liveOffsetState; public final P_2 window = new P_2(); public long lastLiveVideoCheck; public long lastCatchUpCheck = -30_000L; public boolean connectivityReceiverRegistered; public boolean foregroundStarted; public String lastStreamTitle = ""; public long lastProgramTime;
    /**
     * pausedByUser separates a user pause from a stop: it keeps the service alive while hidden and
     * shows the paused state. focusPending is true while a delayed audio focus request is
     * outstanding, and most restart paths return early while it is set.
     */
    public volatile boolean wantedPlayback; public volatile boolean uiVisible; public volatile boolean casting; public volatile boolean destroyed; public boolean pausedByUser; public boolean focusPending;

    public final AtomicBoolean trackUpdatePending = new AtomicBoolean(), forceRefreshPending = new AtomicBoolean(), historyPending = new AtomicBoolean();
    /**
     * The progress fields drive the 45-second stall detection in checkStalledPlayback; stopPlayer
     * resets both to these initial values. coverFetchCount picks the 15- or 60-second spacing in
     * loadCoverArt.
     */
    public boolean coverFetchPending = false; public long lastCoverFetch, wakeLockAcquiredAt = 0L, lastProgressTime = 0L, lastProgressPosition = -9223372036854775807L; public int coverFetchCount;

    /**
     * Quality codes are 128, 192, 320 and 16 (the FLAC stream). stateResId is the string resource
     * shown as the notification sub-text and sent as the broadcast state.
     */
    public boolean playing, connecting; public int quality = 128, fallbackQuality = 192, volume = 100, stateResId = R.string.state_ready;
    /**
     * These are the values shown right now; applyNowPlaying replaces them as a whole when trackKey
     * changes and merges into them otherwise.
     */
    public String defaultTitle, artist = "DJ Nightwave", title, fullTitle, nextTitle = "", nextCoverUrl = OG_IMAGE, historyText = "", historyJson = "", coverUrl = OG_IMAGE, trackKey = "";
    /**
     * listeners of -1 means unknown. elapsedBase is the elapsed seconds at time elapsedBaseAt,
     * from which currentElapsedSeconds extrapolates. retryDelay starts at 1200 ms and doubles per
     * scheduleReconnect call up to 30000 ms. generation is bumped on every teardown and start.
     */
    public int listeners = -1, durationSeconds, elapsedBase; public long elapsedBaseAt, lastBroadcastAt, lastNotifyAt, lastHistoryFetch; public long retryDelay = 1200L, lastRestartAt, lastLiveFetch; public int generation;
    /**
     * Registered for connectivity broadcasts at the end of onCreate and unregistered in onDestroy;
     * connectivityReceiverRegistered prevents double registration.
     */
    public final StatusReceiver connectivityReceiver = new StatusReceiver(2, this);
    public final AudioFocusListener audioFocusCallback = new AudioFocusListener(this);
    /**
     * Four tasks told apart by index: tickTask is posted in onCreate and when the UI becomes
     * visible, statusTask is rescheduled by updatePlaybackTracker, nowPlayingSyncTask is posted
     * after a player starts and removed by stopPlayer, and reconnectTask is posted by
     * scheduleReconnect and restartLivePlayback.
     */
    public final PlaybackTicker tickTask = new PlaybackTicker(this, 0), statusTask = new PlaybackTicker(this, 1), nowPlayingSyncTask = new PlaybackTicker(this, 2), reconnectTask = new PlaybackTicker(this, 3);

    /**
     * lastPositionMs of -1 marks that no position was sampled yet, so the rewind check in
     * syncNowPlaying skips the first sample after a start.
     */
    public NativeRadioService() {
        TimestampPair offsetState = new TimestampPair(0);
        offsetState.lastPositionMs = -1L;
        liveOffsetState = offsetState;
    }

    /**
     * Reads the whole response as UTF-8 with a 512 KiB cap (524288 bytes), throwing before the
     * chunk that would cross the cap is written. The try-with-resources closes the given stream as
     * well, on success and on failure.
     */
    public static String readStreamText(InputStream stream) throws IOException {
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > 524288) {
                    throw new IOException("Metadata response too large");
                }
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Splits "Artist - Title" style text at the first separator that has text on both sides,
     * trying the separators in a fixed order. Example: "A - B - C" splits at the first " - " into
     * ["A", "B - C"]. With no usable separator the whole text becomes the title and the artist is
     * empty; empty input gives two empty strings.
     */
    public static String[] splitArtistTitle(String text) {
        String value = cleanText(text, "");
        if (TextUtils.isEmpty(value)) {
            return new String[]{"", ""};
        }
        String[] separators = {" - ", " \u2013 ", " \u2014 ", " | "};
        for (int index = 0; index < 4; index++) {
            String separator = separators[index];
            int position = value.indexOf(separator);
            // position > 0 rules out a separator at the very start, and the upper bound requires
            // at least one character after it; cleaning has already trimmed the value.
            if (position > 0 && position < value.length() - separator.length()) {
                return new String[]{cleanText(value.substring(0, position), ""), cleanText(value.substring(separator.length() + position), "")};
            }
        }
        return new String[]{"", value};
    }

    /**
     * Builds history lines and a stored JSON array from up to the first 14 raw items, returning
     * true only when at least one line was produced. Metadata is changed only on success, so a
     * false result leaves its history fields as they were.
     */
    public static boolean parseHistory(TrackMetadata metadata, JSONArray items) throws JSONException {
        StringBuilder historyLines = new StringBuilder();
        JSONArray historyArray = new JSONArray();
        // The cap counts raw items, so skipped items still use up slots and fewer than 14 lines
        // can result.
        int count = Math.min(14, items.length());
        for (int index = 0; index < count; index++) {
            JSONObject entry = items.optJSONObject(index);
            if (entry == null) continue;
            JSONObject song = entry.optJSONObject("song");
            if (song == null) song = entry.optJSONObject("song_data");
            if (song == null) song = entry.optJSONObject("media");
            // The song fields are looked up under "song", "song_data" and "media", else on the
            // entry itself, and each field falls back to the entry-level value.
            if (song == null) song = entry;
            String artist = sanitize(song.optString("artist", entry.optString("artist", "")));
            String title = sanitize(song.optString("title", entry.optString("title", "")));
            String line = formatTrack(artist, title,
                    sanitize(song.optString("text", entry.optString("text", entry.optString("song_title", "")))));
            if (TextUtils.isEmpty(line)) continue;
            long playedAt = entry.optLong("played_at",
                    entry.optLong("timestamp", entry.optLong("playedAt", entry.optLong("created_at", 0L))));
            // Stored in seconds; millisecond timestamps are scaled down.
            if (playedAt > 20_000_000_000L) {
                playedAt /= 1000L;
            }
            historyLines.append("\u2022 ").append(line).append('\n');
            JSONObject stored = new JSONObject();
            stored.put("artist", artist);
            stored.put("title", title);
            stored.put("text", line);
            // Missing art falls back to the metadata's current cover URL, and every stored URL
            // passes through normalizeArtUrl.
            stored.put("art", normalizeArtUrl(song.optString("art", song.optString("album_art", metadata.coverUrl))));
            stored.put("playedAt", playedAt);
            historyArray.put(stored);
        }
        if (historyArray.length() <= 0) {
            return false;
        }
        metadata.historyText = historyLines.toString().trim();
        metadata.historyJson = historyArray.toString();
        return true;
    }

    /**
     * Replaces ';' with '&', collapses whitespace runs into one space and trims; null or a result
     * that is empty after cleaning returns the fallback. Example: "  A;B \n C " becomes "A&B C".
     */
    public static String cleanText(String value, String fallback) {
        if (value != null) {
            String cleaned = value.replace(';', '&').replaceAll("\\s+", " ").trim();
            if (!TextUtils.isEmpty(cleaned)) {
                return cleaned;
            }
        }
        return fallback;
    }

    /**
     * Truncates to 512 characters before cleaning and turns null into an empty string, which
     * bounds every server-supplied field.
     */
    public static String sanitize(String value) {
        return cleanText(value == null ? null : value.substring(0, Math.min(value.length(), 512)), "");
    }

    /**
     * Reads the image into memory, giving up with null once more than 4 MiB (4194304 bytes) has
     * arrived, and does not close the stream. It decodes in two passes: bounds first, then a
     * power-of-two sample size, then a final scale down to at most 512 pixels per side.
     */
    public static Bitmap decodeCoverBitmap(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(131072);
        byte[] buffer = new byte[8192];
        int total = 0;
        while (true) {
            int read = stream.read(buffer);
            if (read < 0) {
                byte[] bytes = output.toByteArray();
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                int sampleSize;
                // Doubles the sample size until both sides fit in 1024 pixels. Example: 3000x2000
                // tries 1 (3000), 2 (1500), then 4 (750x500), so 4 is used; the scale step below
                // then gives min(512/750, 512/500) = 0.683, about 512x341.
                for (sampleSize = 1; bounds.outWidth / sampleSize > 1024 || bounds.outHeight / sampleSize > 1024; sampleSize *= 2) {}
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                // RGB_565 needs half the memory of ARGB_8888 and has no alpha channel.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // Bytes that are not a decodable image come back from BitmapFactory as null, and
                // that null is returned.
                if (decoded == null) {
                    return null;
                }
                int width = decoded.getWidth();
                int height = decoded.getHeight();
                if (width <= 512 && height <= 512) {
                    return decoded;
                }
                float limit = 512;
                float widthF = width;
                float heightF = height;
                float scale = Math.min(limit / widthF, limit / heightF);
                Bitmap scaled = Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(widthF * scale)),
                        Math.max(1, Math.round(heightF * scale)), true);
                // createScaledBitmap can return the same bitmap, so the source is recycled only
                // when a new one was made.
                if (scaled != decoded) {
                    decoded.recycle();
                }
                return scaled;
            }
            total += read;
            if (total > 4194304) {
                return null;
            }
            output.write(buffer, 0, read);
        }
    }

    /**
     * A body starting with '[' is parsed as the array itself; otherwise the object's array is
     * looked up under items, history, song_history, records and then data. Empty input or no
     * matching key gives null, and a body that is not JSON throws JSONException.
     */
    public static JSONArray extractHistoryArray(String raw) throws JSONException {
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        if (raw.startsWith("[")) {
            return new JSONArray(raw);
        }
        JSONObject root = new JSONObject(raw);
        JSONArray items = root.optJSONArray("items");
        if (items == null) items = root.optJSONArray("history");
        if (items == null) items = root.optJSONArray("song_history");
        if (items == null) items = root.optJSONArray("records");
        return items == null ? root.optJSONArray("data") : items;
    }

    /**
     * Returns the first value that is zero or more, else -1. Example: (-1, 0, 5) gives 0, because
     * zero counts as a valid listener count.
     */
    public static int firstNonNegative(int... values) {
        for (int value : values) {
            if (value >= 0) {
                return value;
            }
        }
        return -1;
    }

    /**
     * Gives "artist - title" only when both are present after cleaning; otherwise it falls back to
     * the free text, then the title alone, then the artist, and to an empty string when all are
     * empty.
     */
    public static String formatTrack(String artist, String title, String text) {
        String cleanArtist = cleanText(artist, "");
        String cleanTitle = cleanText(title, "");
        String cleanTextValue = cleanText(text, "");
        if (!TextUtils.isEmpty(cleanArtist) && !TextUtils.isEmpty(cleanTitle)) {
            return cleanArtist + " - " + cleanTitle;
        }
        if (!TextUtils.isEmpty(cleanTextValue)) {
            return cleanTextValue;
        }
        if (!TextUtils.isEmpty(cleanTitle)) {
            return cleanTitle;
        }
        return cleanArtist;
    }

    /**
     * Relative paths get the public stream host prepended and http is upgraded to https. The
     * result must parse as an https URL with a host, no user-info and at most 4096 characters;
     * anything else, including null or blank input, yields OG_IMAGE.
     */
    public static String normalizeArtUrl(String url) {
        // Local LAN addresses of the streaming server are mapped to its public host.
        String normalized = cleanText(url, OG_IMAGE)
                .replaceFirst("^https?://192\\.168\\.1\\.66(?::8090|:8000)?", "https://stream.radio.example");
        if (normalized.startsWith("/")) {
            normalized = "https://stream.radio.example".concat(normalized);
        }
        if (normalized.startsWith("http://")) {
            normalized = "https://" + normalized.substring(7);
        }
        try {
            URL parsed = new URL(normalized);
            if ("https".equalsIgnoreCase(parsed.getProtocol()) && !parsed.getHost().isEmpty() && parsed.getUserInfo() == null
                    && normalized.length() <= 4096) {
                return normalized;
            }
        } catch (Exception ignored) {}
        return OG_IMAGE;
    }

    /**
     * FLAG_IMMUTABLE exists only from API 23, and Android 12 and newer require PendingIntents to
     * declare their mutability.
     */
    public static int pendingIntentFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * The order matters: preferences, wake lock, channel and media session must be ready before
     * buildNotification runs, and the foreground start must succeed before executors, the receiver
     * and tickTask are set up.
     */
    @Override public final void onCreate() {
        super.onCreate();
        // The title comes from a resource so a locale change can replace it later, and fullTitle
        // joins it with the default artist.
        defaultTitle = getString(R.string.default_title); title = defaultTitle; fullTitle = artist + " - " + title;
        Log.i("MMXRadioPlayback", "Playback service created");
        analytics = new AnalyticsExecutor(new data.Payload(18));
        boolean started = false;
        // The random UUID gives each service instance its own tracker session id.
        playbackTracker = new PlaybackTracker(UUID.randomUUID().toString(), new ServiceFactory(this, 0));
        CastController.pendingCastStateListeners.add(castStateListener); CastController.attachSession(this); handler.post(statusTask);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Restores state from the last run: only the quality codes 16, 192 and 320 are kept and
        // anything else becomes 128, the volume is clamped to 0..100, and any failure leaves the
        // field defaults.
        try { SharedPreferences prefs = getSharedPreferences("dortetra_radio_native_state", MODE_PRIVATE); wantedPlayback = prefs.getBoolean("wanted_playback", false); int storedQuality = prefs.getInt("quality", 128); quality = (storedQuality == 16 || storedQuality == 320 || storedQuality == 192) ? storedQuality : 128; volume = Math.max(0, Math.min(100, prefs.getInt("volume", 100))); } catch (Throwable ignored) {}
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":RadioPlayback");
                // Not reference-counted, so the repeated timed acquires in acquireWakeLock are all
                // undone by one release.
                wakeLock.setReferenceCounted(false);
                if (wantedPlayback) acquireWakeLock();
            }
        } catch (Throwable ignored) { wakeLock = null; }
        initNotificationChannel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && CompatApi.getNotificationChannel(nm) != null) RadioPush.createChannel(this);
        }
        // The flags ask to receive media buttons and transport controls, and local playback is
        // declared on the music stream.
        mediaSession = new MediaSession(this, "StreamRadioNative"); mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS); mediaSession.setPlaybackToLocal(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
        Intent sessionIntent = new Intent(this, MainActivity.class); sessionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP); mediaSession.setSessionActivity(PendingIntent.getActivity(this, 11, sessionIntent, pendingIntentFlags())); mediaSession.setActive(true); mediaSession.setCallback(new MediaSessionCallback(0, this));
        // Metadata and state are published before the first notification so the media style has a
        // session to point at; albumArt starts as the bundled widget image until a cover is
        // fetched.
        updateMediaMetadata(); updatePlaybackState(true); albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.ic_widget_mmx); Notification notification = buildNotification();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ForegroundCompat.startMediaForeground(this, notification);
            else startForeground(434301, notification);
            started = true;
        } catch (IllegalStateException failure) {
            // Only Android 12's ForegroundServiceStartNotAllowedException is tolerated and logged;
            // any other IllegalStateException is rethrown.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !(failure instanceof ForegroundServiceStartNotAllowedException)) throw failure;
            Log.w("MMXRadioPlayback", "Android deferred foreground radio service startup");
        }
        foregroundStarted = started;
        // Without a foreground start the service stops itself, and foregroundStarted stays false
        // so onStartCommand ignores every intent with START_NOT_STICKY.
        if (!started) { stopSelf(); return; }
        // The scheduler runs ServiceTask 3 immediately and then two seconds after each run ends;
        // the two worker threads serve history and cover jobs.
        scheduler = Executors.newSingleThreadScheduledExecutor(); workers = Executors.newFixedThreadPool(2); scheduler.scheduleWithFixedDelay(new ServiceTask(this, 3), 0L, 2L, TimeUnit.SECONDS); if (!connectivityReceiverRegistered) { try { registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)); connectivityReceiverRegistered=true; } catch (Throwable ignored) {} } handler.post(tickTask);
    }

    /**
     * A null intent or an empty action is handled as ACTION_START. The result is START_STICKY
     * while playback is wanted or casting, so Android recreates the service only in those states.
     */
    @Override public final int onStartCommand(Intent intent, int flags, int startId) {
        if (!foregroundStarted) return START_NOT_STICKY;
        String action = intent == null ? ACTION_START : intent.getAction(); if (TextUtils.isEmpty(action)) action = ACTION_START;
        // Becoming visible reruns the tick task now and resumes wanted playback that has no
        // player and isn't connecting or waiting for focus.
        if (ACTION_UI_VISIBLE.equals(action)) { uiVisible=true; handler.removeCallbacks(tickTask); handler.post(tickTask); broadcastStatus(); if (wantedPlayback && player==null && !connecting && !focusPending) startPlaybackForQuality(quality); }
        else if (ACTION_UI_HIDDEN.equals(action)) { uiVisible=false; if (!wantedPlayback && !casting && !pausedByUser) stopSelf(); }
        else if (ACTION_PLAY_128.equals(action)) { startPlaybackForQuality(128); }
        else if (ACTION_PLAY_192.equals(action)) { if (!(Boolean.TRUE.equals(radioStreamLive) && quality == 192 && wantedPlayback && player != null && (playing || connecting))) startPlaybackForQuality(192); }
        else if (ACTION_PLAY_320.equals(action)) { startPlaybackForQuality(320); }
        else if (ACTION_PLAY_FLAC.equals(action)) { startPlaybackForQuality(16); }
        else if (ACTION_PAUSE_PLAYBACK.equals(action)) { synchronized(this){pausedByUser=true; casting=false; CastController.endCast(this); haltPlayback(true);} }
        else if (ACTION_STOP_PLAYBACK.equals(action)) { casting=false; CastController.endCast(this); stopPlayback(); }
        else if (ACTION_STOP_LOCAL_FOR_CAST.equals(action)) {
            // casting is set before stopping so haltPlayback sees it and does not stop the service
            // while Cast plays.
            casting = true;
            stopPlayback();
        }
        else if (ACTION_CAST_ENDED.equals(action)) { casting = false; updatePlaybackTracker(); updatePlaybackState(true); postNotification(); if(!wantedPlayback&&!uiVisible&&!pausedByUser) stopSelf(); }
        else if (ACTION_SET_VOLUME.equals(action)) {
            // A missing extra means 100. Example: a request of 150 is clamped to 100 and gives a
            // gain of 1.0; the clamped value is saved before the player is touched, and player
            // errors are ignored.
            int requestedVolume = intent.getIntExtra("volume", 100); volume = Math.max(0, Math.min(100, requestedVolume)); savePreferences(); C_2 localPlayer = player; if (localPlayer != null) { float gain = volume / 100f; try { localPlayer.A(gain); } catch (Throwable ignored) {} }
            // Mirror the volume on an active Cast session that plays this radio.
            try {
                CastContext castContext = CastContext.getSharedInstance(this);
                CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
                if (castSession != null && castSession.isConnected()) {
                    if (castSession.getRemoteMediaClient() != null) {
                        RemoteMediaClient pendingClient = CastController.pendingClosedSession;
                        // When the session's client is CastController.pendingClosedSession, the volume is
                        // set without checking the media; otherwise only if the radio is loaded.
                        if (pendingClient != castSession.getRemoteMediaClient()) {
                            if (CastController.isStation(castSession.getRemoteMediaClient().getMediaInfo())) {
                                castSession.setVolume(Math.max(0, Math.min(100, requestedVolume)) / 100.0);
                            }
                        } else {
                            castSession.setVolume(Math.max(0, Math.min(100, requestedVolume)) / 100.0);
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
        else if (ACTION_REQUEST_STATUS.equals(action)) { broadcastStatus(); }
        else if (ACTION_FORCE_REFRESH.equals(action)) { checkStalledPlayback(); syncNowPlaying(true); broadcastStatus(); requestHistoryRefresh(true); updateMediaMetadata(); updatePlaybackState(true); postNotification(); }
        else if (ACTION_START.equals(action)) { requestHistoryRefresh(true); broadcastStatus(); postNotification(); if (wantedPlayback && player == null && !connecting && !focusPending) startPlaybackForQuality(quality); }
        return wantedPlayback || casting ? START_STICKY : START_NOT_STICKY;
    }

    /**
     * Binding is not supported; clients talk to the service through intents and the status
     * broadcast.
     */
    @Override public final IBinder onBind(Intent intent) { return null; }
    /**
     * Saves state so a recreated service restores the wanted flag, quality and volume.
     */
    @Override public final void onTaskRemoved(Intent rootIntent) { savePreferences(); if (wantedPlayback && !focusPending && isNetworkAvailable()) requestHistoryRefresh(true); super.onTaskRemoved(rootIntent); }
    @Override public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String oldDefaultTitle = defaultTitle; defaultTitle = getString(R.string.default_title);
        // The title is replaced only while no track is known and it still shows the old default,
        // so a real track title is never overwritten by a locale change.
        if (trackKey.isEmpty() && oldDefaultTitle.equals(title)) { title = defaultTitle; fullTitle = artist + " - " + title; }
        // Creating the channel again refreshes its localised name and description.
        initNotificationChannel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && CompatApi.getNotificationChannel(nm) != null) RadioPush.createChannel(this);
        }
        updateMediaMetadata(); postNotification(); broadcastStatus();
    }

    /**
     * Order matters: the tracker is told playback stopped first, destroyed is set before pending
     * handler work is dropped, and executors are interrupted before the player, media session,
     * audio focus and wake lock are released.
     */
    @Override public final void onDestroy() {
        Log.i("MMXRadioPlayback", "Playback service destroyed; wanted=" + wantedPlayback);
        PlaybackTracker playbackTracker = this.playbackTracker; if (playbackTracker != null) playbackTracker.updatePlayback(SystemClock.elapsedRealtime(), false);
        HashSet<?> castListeners = CastController.pendingCastStateListeners;
        castListeners.remove(castStateListener);
        // Shared CastController state is cleared only when no other listener remains registered.
        if (castListeners.isEmpty()) {
            RemoteMediaClient observedClient = CastController.observedClient;
            if (observedClient != null) observedClient.unregisterCallback(CastController.observedCallback);
            CastController.observedClient = null;
            CastController.observedCallback = null;
            ClientState sessionState = CastController.clientState;
            if (sessionState.client != null) { sessionState.client = null; sessionState.synced = false; sessionState.lastSyncedAt = -1L; }
        }
        AnalyticsExecutor analytics = this.analytics;
        if (analytics != null) analytics.close();
        destroyed = true; handler.removeCallbacksAndMessages(null); if(connectivityReceiverRegistered){try{unregisterReceiver(connectivityReceiver);}catch(Throwable ignored){}connectivityReceiverRegistered=false;} if (scheduler!=null) scheduler.shutdownNow(); if (workers!=null) workers.shutdownNow(); stopPlayer();
        if (mediaSession != null) { mediaSession.setActive(false); mediaSession.release(); } abandonAudioFocus(); releaseWakeLock(); super.onDestroy();
    }

    /**
     * Acquires with a 10-minute timeout and renews only after 5 minutes, so the lock runs out by
     * itself if renewals stop. Example: acquired at minute 0, a call at minute 4 does nothing and
     * one at minute 6 extends it to minute 16.
     */
    public final void acquireWakeLock() {
        if (wakeLock != null && wantedPlayback && !focusPending && !destroyed && isNetworkAvailable()) {
            try { long now = SystemClock.elapsedRealtime(); if (!wakeLock.isHeld() || now - wakeLockAcquiredAt >= 300_000L) { wakeLock.acquire(600_000L); wakeLockAcquiredAt = now; } } catch (Throwable ignored) {}
        }
    }

    /**
     * Resetting the timestamp makes the next acquireWakeLock call acquire again at once.
     */
    public final void releaseWakeLock() { wakeLockAcquiredAt = 0L; PowerManager.WakeLock lock = wakeLock; if (lock != null) try { if (lock.isHeld()) wakeLock.release(); } catch (Throwable ignored) {} }
    /**
     * Channels exist only from Android 8; creating one that already exists updates its name and
     * description.
     */
    public final void initNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        CompatApi.noOp();
        NotificationChannel channel = ServiceStarter.playbackChannel(getString(R.string.channel_playback)); channel.setDescription(getString(R.string.channel_playback_description)); ServiceStarter.configureChannel(channel);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); if (nm != null) nm.createNotificationChannel(channel);
    }

    /**
     * Uses the same id as the foreground start, so this replaces the foreground notification
     * rather than adding a second one.
     */
    public final void postNotification() {
        lastNotifyAt = System.currentTimeMillis(); NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); if (nm != null) nm.notify(434301, buildNotification());
    }

    public final Notification buildNotification() {
        // runningPlayback drives the ongoing flag and the pause icon; togglePlays decides whether
        // the first button sends the play action for the current quality or the pause action.
        boolean runningPlayback = !pausedByUser && (wantedPlayback || CastController.isCasting(this)); Intent open = new Intent(this, MainActivity.class); open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP); PendingIntent contentIntent = PendingIntent.getActivity(this, 1, open, pendingIntentFlags());
        Intent toggle = new Intent(this, NativeRadioService.class); boolean togglePlays = !(wantedPlayback || (!pausedByUser && CastController.isCasting(this))); toggle.setAction(togglePlays ? (quality == 16 ? ACTION_PLAY_FLAC : quality == 320 ? ACTION_PLAY_320 : quality == 192 ? ACTION_PLAY_192 : ACTION_PLAY_128) : ACTION_PAUSE_PLAYBACK); PendingIntent toggleIntent = PendingIntent.getService(this, 2, toggle, pendingIntentFlags());
        // Distinct request codes (1 to 6) keep each PendingIntent separate, so FLAG_UPDATE_CURRENT
        // on one does not replace another.
        Intent stopIntent = new Intent(this, NativeRadioService.class); stopIntent.setAction(ACTION_STOP_PLAYBACK); PendingIntent stopPendingIntent = PendingIntent.getService(this, 6, stopIntent, pendingIntentFlags());
        Intent p128 = new Intent(this, NativeRadioService.class); p128.setAction(ACTION_PLAY_128); PendingIntent pending128 = PendingIntent.getService(this, 3, p128, pendingIntentFlags());
        Intent p192 = new Intent(this, NativeRadioService.class); p192.setAction(ACTION_PLAY_192); PendingIntent pending192 = PendingIntent.getService(this, 4, p192, pendingIntentFlags());
        Intent p320 = new Intent(this, NativeRadioService.class); p320.setAction(ACTION_PLAY_320); PendingIntent pending320 = PendingIntent.getService(this, 5, p320, pendingIntentFlags());
        String qualityLabel = quality == 16 ? "FLAC 16 bit" : quality + " kb/s";
        String subtitle;
        // With a known duration the text counts down. Example: duration 200 s and elapsed 75 s
        // leave 125 s, shown as "-2:05".
        if (durationSeconds > 0) {
            int remaining = Math.max(0, durationSeconds - currentElapsedSeconds());
            subtitle = getString(R.string.live) + " -" + String.format(Locale.US, "%d:%02d", remaining / 60, remaining % 60) + " \u00b7 " + qualityLabel;
        } else {
            subtitle = getString(playing ? R.string.state_playing : R.string.state_ready) + " \u00b7 " + qualityLabel;
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ServiceStarter.notificationBuilder(this) : new Notification.Builder(this);
        // Swiping the notification away sends the stop action through the delete intent.
        builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(fullTitle).setContentText(subtitle).setSubText(getString(stateResId)).setContentIntent(contentIntent).setDeleteIntent(stopPendingIntent).setOngoing(playing || connecting || runningPlayback).setOnlyAlertOnce(true).setShowWhen(false).setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(runningPlayback ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, getString(runningPlayback ? R.string.pause : R.string.play), toggleIntent)
                .addAction(android.R.drawable.ic_media_previous, "128", pending128)
                .addAction(android.R.drawable.ic_media_next, "192", pending192)
                .addAction(android.R.drawable.ic_media_play, "320 HLS", pending320);
        // The compact view shows the first three actions: play/pause, 128 and 192.
        if (albumArt != null) builder.setLargeIcon(albumArt); if (mediaSession != null) { builder.setStyle(new Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0, 1, 2)); builder.setCategory(Notification.CATEGORY_TRANSPORT); }
        return builder.build();
    }

    /**
     * The force flag is set even when a job is already queued. Only one ServiceTask 2 is queued
     * while trackUpdatePending is set, and a rejected submission clears the flag so a later call
     * can queue again.
     */
    public final void requestHistoryRefresh(boolean immediate) {
        if (destroyed || scheduler == null || scheduler.isShutdown()) return;
        if (immediate) forceRefreshPending.set(true);
        if (trackUpdatePending.compareAndSet(false, true)) {
            try { scheduler.execute(new ServiceTask(this, 2)); } catch (RuntimeException rejected) { trackUpdatePending.set(false); }
        }
    }

    public final void restartLivePlayback(String reason) {
        // Requests within 650 ms of the previous one run after a 650 ms delay. Example: a request
        // at 1000 ms then 1400 ms waits 650 ms, while one at 1700 ms runs at once. Elapsed time is
        // snapshotted before playing goes false so the shown position freezes at its current
        // value.
        if (!wantedPlayback || focusPending||destroyed) return; long requestedAt=System.currentTimeMillis(); long delay = requestedAt - lastRestartAt >= 650L ? 0L : 650L; lastRestartAt=requestedAt; snapshotElapsed(); playing = false; connecting = false; Log.i("MMXRadioPlayback", "Restarting live playback: " + reason); stateResId = R.string.state_reconnecting; stopPlayer(); requestHistoryRefresh(true); updatePlaybackState(true); broadcastStatus(); postNotification(); handler.removeCallbacks(reconnectTask); handler.postDelayed(reconnectTask, delay);
    }

    // Reschedules the status tick; the tracker picks a shorter interval while audio is actually playing.
    public final void updatePlaybackTracker() {
        if (playbackTracker == null || destroyed) return;
        boolean localPlaying = wantedPlayback && !focusPending && player != null && player.d();
        boolean castPlaying = false;
        if (casting) {
            RemoteMediaClient client = CastController.currentSession(this);
            ClientState sessionState = CastController.clientState;
            // Cast playback counts only when this service's loading route is active, nothing is
            // pending close or stopped, and the session's client is playing this station.
            boolean routed = CastController.castLoading && CastController.castingClient == client && CastController.pendingClosedSession == null && !CastController.stopped && client != null && CastController.isStation(client.getMediaInfo()) && client.isPlaying();
            long now = SystemClock.elapsedRealtime();
            long updatedAt = sessionState.lastSyncedAt;
            long age = now - updatedAt;
            // The shared client state must also match and be synced within the last 15 seconds; an
            // older or future sync time counts as not playing.
            castPlaying = routed && client != null && client == sessionState.client && sessionState.synced && updatedAt >= 0L && age >= 0L && age <= 15000L;
        }
        // The tracker returns the delay before the next status tick, which replaces any already
        // queued one.
        long delay = playbackTracker.updatePlayback(SystemClock.elapsedRealtime(), localPlaying || castPlaying);
        handler.removeCallbacks(statusTask);
        handler.postDelayed(statusTask, delay);
    }

    public final void retryStreamIfIdle() {
        // Skipped while already waiting for the network, since that path has its own reconnect
        // pending.
        if (wantedPlayback && !focusPending && stateResId != R.string.state_network_wait) {
            C_2 localPlayer = player;
            if (localPlayer != null && localPlayer.d()) {
                localPlayer.F();
                // Returns without retrying when W.v_2.O of the player's X.r is above zero;
                // otherwise a network-wait retry runs after at least one second.
                if (W.v_2.O(localPlayer.X.r) > 0L) return;
            }
            retryPlayback(R.string.state_network_wait, 1000L);
        }
    }

    /**
     * Synchronized so two start requests, or a start and a pause or stop, cannot interleave around
     * the player field.
     */
    public final synchronized void startPlaybackForQuality(int selectedQuality) {
        // Unknown codes become 128. The requested quality is used only when radioStreamLive is
        // FALSE; otherwise 192 plays. Example: 320 with radioStreamLive FALSE plays 320, with TRUE
        // plays 192, and with null plays 192 while fallbackQuality remembers 320.
        pausedByUser=false; if(selectedQuality!=16 && selectedQuality!=320 && selectedQuality!=192) selectedQuality=128; if (radioStreamLive == null) fallbackQuality = selectedQuality; quality = Boolean.FALSE.equals(radioStreamLive) ? selectedQuality : 192;
        TrackMetadata track = currentTrack;
        // An active Cast route takes over playback instead of the local player.
        if (CastController.resumeCast(this, track == null ? artist : track.artist, track == null ? title : track.title, new ServiceTask(this, 1))) return; wantedPlayback = true; savePreferences();
        // While delayed focus is outstanding, playback stays wanted and nothing else starts here.
        if (focusPending) return;
        acquireWakeLock();
        Log.i("MMXRadioPlayback", "Connecting live radio; quality=" + quality);
        handler.removeCallbacks(reconnectTask);
        connecting = true;
        playing = false;
        stateResId = R.string.state_connecting;
        broadcastStatus();
        postNotification();
        // Offline, the player is dropped and a reconnect is scheduled at least 15 s out, which
        // scheduleReconnect also enforces.
        if (!isNetworkAvailable()) {
            connecting = false;
            stateResId = R.string.state_network_wait;
            stopPlayer();
            releaseWakeLock();
            broadcastStatus();
            postNotification();
            scheduleReconnect(15000L);
            return;
        }
        // requestAudioFocus returns granted at once when focus is already held.
        int audioFocus = requestAudioFocus();
        if (audioFocus == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
            // Android accepted the request but will grant focus later.
            focusPending = true;
            suspendPlayback("waiting for delayed audio focus");
            return;
        }
        if (audioFocus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.w("MMXRadioPlayback", "Playback could not start: audio focus request rejected");
            // A rejected focus request is treated like a user pause, so the service stays and
            // shows paused.
            haltPlayback(true);
            return;
        }
        stopPlayer();
        // stopPlayer has just bumped generation too, so the value passed to this player's listener
        // belongs to this player alone.
        int generation = ++this.generation;
        try {
            // Each call passes a value, a second value and two setting labels; the same 2000,
            // 3000, 6000 and 12000 millisecond values are passed to the constructor below.
            k_2.a(2000, 0, "bufferForPlaybackMs", "0");
            k_2.a(3000, 0, "bufferForPlaybackAfterRebufferMs", "0");
            k_2.a(6000, 2000, "minBufferMs", "bufferForPlaybackMs");
            k_2.a(6000, 3000, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
            k_2.a(12000, 6000, "maxBufferMs", "minBufferMs");
            o0.e allocator = new o0.e();
            k_2 loadControl = new k_2(allocator, 6000, 12000, 2000, 3000, true);
            o_2 playerBuilder = new o_2(this);
            a_2.h(!playerBuilder.r);
            playerBuilder.f = new d_2(9, loadControl);
            a_2.h(!playerBuilder.r);
            playerBuilder.r = true;
            C_2 localPlayer = new C_2(playerBuilder);
            player = localPlayer;
            localPlayer.x(new T.e(2));
            localPlayer.F();
            if (!localPlayer.V_3) {
                localPlayer.w.d(true);
            }
            h0_2 wifiLockManager = localPlayer.z;
            h0_2 wakeLockManager = localPlayer.y;
            localPlayer.F();
            wakeLockManager.a(true);
            wifiLockManager.a(true);
            localPlayer.A(volume / 100.0F);
            localPlayer.l.a(new RadioPlayerListener(this, generation, localPlayer));
            // Caching is disabled because the stream is live and must not be served from a cache.
            HashMap<String, String> listenerHeaders = new HashMap<>();
            listenerHeaders.put("Cache-Control", "no-cache, no-store, max-age=0");
            listenerHeaders.put("Pragma", "no-cache");
            switch (quality) {
                case 16 -> listenerHeaders.put("Accept", "audio/ogg,application/ogg,audio/flac,*/*");
                case 320 -> listenerHeaders.put("Accept", "application/vnd.apple.mpegurl,application/x-mpegURL,audio/aac,*/*");
                default -> {
                    listenerHeaders.put("Accept", "audio/mpeg,*/*");
                    // MP3 qualities ask for inline ICY metadata; lastStreamTitle feeds the title
                    // matching in syncNowPlaying for every quality except 320.
                    listenerHeaders.put("Icy-MetaData", "1");
                }
            }
            listenerHeaders.put("User-Agent", "StreamRadioAndroidNative/2.1.17-exoplayer");
            L0.g_2 upstreamClient = new L0.g_2(2, false);
            upstreamClient.a = 7000;
            upstreamClient.b = 15000;
            upstreamClient.d = "StreamRadioAndroidNative/2.1.17-exoplayer";
            upstreamClient.j(listenerHeaders);
            T.r_2 itemBuilder = new T.r_2();
            // Any quality other than 16, 192 or 320 falls to the 128 URL.
            itemBuilder.a = Uri.parse(switch (quality) {
                case 16 -> OFFICIAL_LIVE_FLAC;
                case 192 -> OFFICIAL_LIVE_192;
                case 320 -> OFFICIAL_LIVE_320;
                default -> OFFICIAL_LIVE_128;
            });
            // Only 320 gets the extra item configuration and the HLS factory; the other qualities
            // use the source built in the else branch with the same upstream client and headers.
            if (quality == 320) {
                T.u_2 liveConfigBuilder = new T.u_2();
                liveConfigBuilder.a = 8000L;
                v_2 liveConfig = new v_2(liveConfigBuilder);
                T.u_2 liveConfigBuilder2 = new T.u_2(0);
                liveConfigBuilder2.a = liveConfig.a;
                liveConfigBuilder2.b = liveConfig.b;
                liveConfigBuilder2.c = liveConfig.c;
                liveConfigBuilder2.d = liveConfig.d;
                liveConfigBuilder2.e = liveConfig.e;
                itemBuilder.g = liveConfigBuilder2;
                localPlayer.y(new HlsMediaSource.Factory(upstreamClient).a(itemBuilder.a()));
            } else {
                r0.k_2 extractors = new r0.k_2();
                d_2 extractorFactory = new d_2(22, extractors);
                C2.f_2 loadErrorHandling = new C2.f_2();
                T.z_2 mediaItem = itemBuilder.a();
                localPlayer.y(new k0.B_2(
                        mediaItem,
                        upstreamClient,
                        extractorFactory,
                        d0.g_2.a,
                        loadErrorHandling));
            }
            localPlayer.F();
            int focusCommand = localPlayer.x.c(localPlayer.p(), true);
            localPlayer.C(focusCommand, focusCommand != -1 ? 1 : 2, true);
            localPlayer.u();
            // Now-playing sync starts once the player exists; stopPlayer removes this task again.
            handler.post(nowPlayingSyncTask);
        } catch (Throwable throwable) {
            Log.w("MMXRadioPlayback", "Stream setup failed: " + throwable.getClass().getSimpleName());
            retryPlayback(isNetworkAvailable() ? R.string.state_reconnecting : R.string.state_network_wait, 1000L);
        }
    }

    /**
     * Synchronized wrapper that stops without the paused state, so a hidden service with no cast
     * stops itself.
     */
    public final synchronized void stopPlayback() {
        haltPlayback(false);
    }

    public final void haltPlayback(boolean preservePausedState) {
        // pausedByUser is set first because the state string and the final stopSelf check both
        // depend on it; the log text is the same for every caller.
        pausedByUser = preservePausedState; Log.i("MMXRadioPlayback", "Playback stopped by user/audio focus; final=false"); snapshotElapsed(); wantedPlayback = false; focusPending = false; savePreferences();
        playing = false;
        connecting = false;
        stateResId = pausedByUser ? R.string.state_paused : R.string.state_ready;
        // Audio focus is abandoned and the wake lock released, unlike suspendPlayback, because
        // playback is no longer wanted.
        handler.removeCallbacks(reconnectTask); stopPlayer(); abandonAudioFocus(); releaseWakeLock(); updatePlaybackState(true); broadcastStatus(); postNotification(); if (!uiVisible && !casting && !pausedByUser) stopSelf();
    }

    /**
     * Keeps wantedPlayback true and keeps audio focus, so a later focus change or restart can
     * resume; it only drops the player, the wake lock and the connecting state.
     */
    public final void suspendPlayback(String reason) {
        if (!wantedPlayback) return; snapshotElapsed(); playing = false; connecting = false; Log.i("MMXRadioPlayback", "Suspending playback: " + reason); stateResId = R.string.state_focus_paused; handler.removeCallbacks(reconnectTask); stopPlayer(); releaseWakeLock(); updatePlaybackState(true); broadcastStatus(); postNotification();
    }

    public final void scheduleReconnect(long requestedDelayMs) {
        // Delay is max(800, requested, retryDelay), raised to at least 15 s when offline, and
        // retryDelay then doubles up to 30 s. Example: retryDelay 1200 with a 1000 ms request
        // waits 1200 ms and sets 2400; successive calls wait 2400, 4800, 9600, 19200, then 30000.
        if (!wantedPlayback || focusPending || destroyed) return; long delay = Math.max(800L, Math.max(requestedDelayMs, retryDelay)); if(!isNetworkAvailable()){delay=Math.max(delay,15000L); releaseWakeLock();} retryDelay = Math.min(30000L, Math.max(800L, retryDelay * 2L)); handler.removeCallbacks(reconnectTask); handler.postDelayed(reconnectTask, delay);
    }

    /**
     * Snapshots elapsed time, shows the given waiting state and schedules the reconnect; only the
     * network-wait state releases the wake lock.
     */
    public final void retryPlayback(int waitingStateRes, long delayMs) {
        snapshotElapsed(); playing = false; connecting = false; stateResId = waitingStateRes; stopPlayer(); if(waitingStateRes==R.string.state_network_wait) releaseWakeLock(); updatePlaybackState(true); broadcastStatus(); postNotification(); scheduleReconnect(delayMs);
    }

    /**
     * Stall watchdog: the first call after a start only records a baseline, and later calls
     * compare position and player.d() with it.
     */
    public final void checkStalledPlayback() {
        if (!wantedPlayback || focusPending || destroyed) return; boolean networkAvailable=isNetworkAvailable();
        // Offline without a player, only the wake lock is released; with a player,
        // retryStreamIfIdle decides.
        if(!networkAvailable){if(player!=null) retryStreamIfIdle(); else releaseWakeLock();}
        if (player==null) return; long now = SystemClock.elapsedRealtime(); long pos=player.k();Q_2 timeline=player.m();if(!timeline.p())pos+=W.v_2.O(timeline.m(player.j(),window,0L).p);
        // While no progress is seen the baseline time is not moved, so the 45 s count runs from
        // the last movement. Example: frozen since 0 s, a check at 46 s restarts when online, or
        // waits for the network with a 15 s delay when offline.
        if(lastProgressTime!=0L&&(!player.d()||pos==lastProgressPosition)){if(now-lastProgressTime>=45_000L){Log.w("MMXRadioPlayback","No playback progress; state="+player.p()+"; quality="+quality+"; stalledMs="+(now-lastProgressTime));if(networkAvailable){restartLivePlayback("stalled live stream");return;}retryPlayback(R.string.state_network_wait,15000L);}return;}
        // Progress was seen, so the baseline moves to this sample.
        lastProgressTime=now;lastProgressPosition=pos;
        // HLS 320: if playback fell behind the live edge, jump to the default live position, at most once every 30 seconds.
        if(networkAvailable&&quality==320&&player.d()&&player.c()&&now-lastCatchUpCheck>=30_000L){long live=W.v_2.O(window.l);long current=player.k();if(live!=-9223372036854775807L&&live-current>=8_000L){lastCatchUpCheck=now;Log.i("MMXRadioPlayback","Catching up HLS after "+(live-current)+" ms behind its default position");seekToDefaultPosition(player);}}
    }

    /**
     * Returns without seeking when the window index is -1 or past the end of a non-empty timeline;
     * when seekPlayer.r() holds it logs and posts an update instead of seeking.
     */
    private void seekToDefaultPosition(C_2 seekPlayer) {
        int windowIndex = seekPlayer.j();
        seekPlayer.F();
        if (windowIndex == -1) return;
        a_2.d(windowIndex >= 0);
        Q_2 seekTimeline = seekPlayer.X.a;
        if (!seekTimeline.p() && windowIndex >= seekTimeline.o()) return;
        b0.f_2 analyticsCollector = seekPlayer.q;
        if (!analyticsCollector.o) {
            b0.a_2 eventTime = analyticsCollector.B();
            analyticsCollector.o = true;
            analyticsCollector.I(eventTime, -1, new b0.b_2(14));
        }
        seekPlayer.B++;
        if (seekPlayer.r()) {
            a_2.x("ExoPlayerImpl", "seekTo ignored because an ad is playing");
            X0.w_2 update = new X0.w_2(seekPlayer.X);
            update.f(1);
            C_2 listenerOwner = seekPlayer.j.g;
            listenerOwner.i.c(new m_2(listenerOwner, update, 6));
            return;
        }
        Z_2 info = seekPlayer.X;
        int playbackState = info.e;
        // Playback state 3, or 4 with a non-empty timeline, uses seekPlayer.X.f(2) as the base for
        // the new info; other states keep X unchanged.
        Z_2 maskedInfo = playbackState == 3 || playbackState == 4 && !seekTimeline.p() ? seekPlayer.X.f(2) : info;
        int oldIndex = seekPlayer.j();
        Z_2 newInfo = seekPlayer.s(maskedInfo, seekTimeline, seekPlayer.t(seekTimeline, windowIndex, -9223372036854775807L));
        I_2 internalPlayer = seekPlayer.k;
        long positionUs = W.v_2.F(-9223372036854775807L);
        internalPlayer.n.a(3, new H_2(seekTimeline, windowIndex, positionUs)).b();
        seekPlayer.D(newInfo, 0, true, 1, seekPlayer.l(newInfo), oldIndex);
    }

    /**
     * A missing ConnectivityManager or any exception counts as connected, so the service keeps
     * trying instead of waiting for a network event.
     */
    public final boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            NetworkInfo network = cm.getActiveNetworkInfo();
            return network != null && network.isConnected();
        } catch (Throwable ignored) { return true; }
    }

    /**
     * Cached: on Android 8 and newer the request is built once, with its listener running on the
     * main handler. hasAudioFocus is true only for a granted result, so a delayed result is
     * requested again on the next call.
     */
    public final int requestAudioFocus() {
        if (hasAudioFocus || audioManager == null) return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest == null) audioFocusRequest = ServiceStarter.withDelayedFocus(CompatApi.audioFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()))
                    .setOnAudioFocusChangeListener(audioFocusCallback, handler)
                    .build();
            result = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            result = audioManager.requestAudioFocus(audioFocusCallback, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return result;
    }

    /**
     * The flag is cleared first so a later request asks the system again even if abandoning
     * throws.
     */
    public final void abandonAudioFocus() {
        hasAudioFocus = false;
        if (audioManager != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { if (audioFocusRequest != null) CompatApi.abandonAudioFocus(audioManager, audioFocusRequest); }
                else audioManager.abandonAudioFocus(audioFocusCallback);
            } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Synchronized with starts. Bumping generation marks the old player's listener as stale, and
     * the sync and stall fields are reset so the next player starts without old baselines. player
     * becomes null even when release fails, and the tracker is updated last.
     */
    public final synchronized void stopPlayer() { generation++; handler.removeCallbacks(nowPlayingSyncTask); liveOffsetState.offsetMs = 0L; liveOffsetState.lastPositionMs = -1L; lastStreamTitle=""; lastProgramTime=0L; lastProgressTime=0L; lastProgressPosition=-9223372036854775807L; if (player != null) { try { player.F(); player.x.c(1, player.o()); player.B(null); new c_2(T_2.k); } catch (Throwable ignored) {} try { player.v(); } catch (Throwable ignored) {} player = null; } updatePlaybackTracker(); }

    // Picks the history entry that matches what is audible right now, based on the stream clock or the ICY title.
    public final void syncNowPlaying(boolean force) {
        TrackMetadata track = currentTrack;
        if (destroyed || track == null) return;
        // Not playing locally, either because playback is not wanted or because Cast plays; only a
        // forced call applies the server's now-playing as received.
        if (!wantedPlayback || casting) {
            if (force) applyNowPlaying(track);
            return;
        }
        if (player == null || !player.d()) return;
        long trackStart = track.startMs;
        // Server time now is the server clock at receipt plus time since receipt. Example: startMs
        // 1,000,000 received 3000 ms ago gives 1,003,000; without startMs the wall clock is used.
        long serverNow = trackStart > 0L ? Math.max(0L, SystemClock.elapsedRealtime() - track.receivedAt) + trackStart : System.currentTimeMillis();
        long programTime;
        if (quality == 320) {
            Q_2 timeline = player.m();
            if (timeline.p()) {
                programTime = 0L;
            } else {
                P_2 currentWindow = timeline.m(player.j(), window, 0L);
                long position = player.k();
                long windowStart = currentWindow.f;
                long segmentTime;
                resolve: {
                    // A known window start gives program time directly as window start plus
                    // position.
                    if (windowStart != -9223372036854775807L) {
                        segmentTime = windowStart + position;
                    } else {
                        Object manifest = currentWindow.d;
                        if (manifest instanceof j_2) {
                            i_2 playlist = ((j_2) manifest).a;
                            int index = playlist.r.size() - 1;
                            // Walks back from the last segment until one whose start (segment.k /
                            // 1000) is not after position, or index 0 is reached; only that
                            // segment's tag is tried, and any miss leaves segmentTime at 0.
                            while (index >= 0) {
                                f0.g_2 segment = playlist.r.get(index);
                                long segmentStart = segment.k / 1000L;
                                if (segmentStart > position && index > 0) {
                                    index--;
                                    continue;
                                }
                                Matcher matcher = StreamUrlUtil.STREAM_PATTERN.matcher(segment.g);
                                long taggedMs = matcher.find() ? Long.parseLong(matcher.group(1)) * 1000L : 0L;
                                // A tag is accepted only within two minutes of serverNow, so a
                                // stale or unrelated tag cannot move the clock far.
                                if (taggedMs > 0L && Math.abs(serverNow - taggedMs) <= 120000L) {
                                    segmentTime = taggedMs - segment.i / 1000L + (position - segmentStart);
                                    break resolve;
                                }
                                break;
                            }
                        }
                        segmentTime = 0L;
                    }
                }
                if (segmentTime > 0L) {
                    TrackMetadata latest = currentTrack;
                    if (latest != null) {
                        long latestStart = latest.startMs;
                        long latestDate = latest.serverDate;
                        if (segmentTime > 0L && latestStart > 0L && latestDate > 0L) {
                            // Adds the gap between the play-clock-based startMs and the HTTP Date
                            // header. Example: startMs 100,500 and serverDate 100,000 add 500 ms.
                            segmentTime = segmentTime + latestStart - latestDate;
                        }
                    }
                }
                // When no segment time was found and W.v_2.O(currentWindow.m) is set, program time
                // is serverNow less how far position lies behind that value, floored at zero.
                long estimated = segmentTime == 0L && W.v_2.O(currentWindow.m) != -9223372036854775807L
                        ? serverNow - Math.max(0L, W.v_2.O(currentWindow.m) - position) : segmentTime;
                // HLS program time never moves backward; stopPlayer resets lastProgramTime to 0.
                programTime = Math.max(lastProgramTime, estimated);
                lastProgramTime = programTime;
            }
        } else {
            TimestampPair offsets = liveOffsetState;
            long position = player.k();
            C_2 localPlayer = player;
            localPlayer.F();
            long buffered = W.v_2.O(localPlayer.X.r);
            if (serverNow > 0L && position >= 0L && buffered >= 0L) {
                long lastPos = offsets.lastPositionMs;
                // A rewind of more than 500 ms means a new stream, so the stored offset is
                // discarded.
                if (lastPos >= 0L && position < lastPos - 500L) {
                    offsets.offsetMs = 0L;
                    offsets.lastPositionMs = -1L;
                }
                // Keeping the smallest offset seen steadies the estimate against jitter. Example:
                // serverNow 10,000,000, position 60,000, buffered 4,000 give offset 9,936,000 and
                // program time 9,996,000, four seconds behind the server clock.
                long offset = serverNow - position - buffered;
                long previous = offsets.offsetMs;
                if (previous != 0L) {
                    offset = Math.min(previous, offset);
                }
                offsets.offsetMs = offset;
                offsets.lastPositionMs = position;
                programTime = position + offset;
            } else {
                programTime = 0L;
            }
        }
        PlaylistEntry entry = track.nowPlayingEntry;
        ArrayList<PlaylistEntry> entries = track.historyList;
        String streamTitle = quality == 320 ? "" : lastStreamTitle;
        // A positive program time selects by clock; zero selects by the normalised ICY title; a
        // negative value also goes to the title branch.
        int direction = programTime < 0L ? -1 : programTime == 0L ? 0 : 1;
        if (direction > 0) {
            long entryStart = entry.startMs;
            // Picks the latest entry that started by program time. Example: starts at 100, 300 and
            // 500 s with program time 350 s pick the 300 s entry.
            PlaylistEntry best = entryStart > 0L && entryStart <= programTime ? entry : null;
            for (PlaylistEntry candidate : entries) {
                long start = candidate.startMs;
                if (start > 0L && start <= programTime && (best == null || start > best.startMs)) {
                    best = candidate;
                }
            }
            // If nothing fits but now-playing has a start time, entry becomes null and the method
            // returns without changing what is shown.
            if (best != null || entry.startMs > 0L) {
                entry = best;
            }
        } else {
            String key = StreamUrlUtil.normalizeTitle(streamTitle);
            // The title is searched only when it differs from now-playing's keys; matches must
            // have started by serverNow, and the latest wins.
            if (!key.isEmpty() && !key.equals(entry.matchKey) && !key.equals(entry.altMatchKey)) {
                PlaylistEntry best = null;
                for (PlaylistEntry candidate : entries) {
                    long start = candidate.startMs;
                    if (start > 0L && start <= serverNow && (key.equals(candidate.matchKey) || key.equals(candidate.altMatchKey))) {
                        if (best != null && candidate.startMs <= best.startMs) {
                            continue;
                        }
                        best = candidate;
                    }
                }
                if (best != null) {
                    long bestStart = best.startMs;
                    long entryStart = entry.startMs;
                    // The match replaces now-playing if it started later, or if now-playing began
                    // under 20 s ago.
                    if (bestStart > entryStart || serverNow - entryStart <= 20000L) {
                        entry = best;
                    }
                }
            }
        }
        // The same track is not applied again unless forced.
        if (entry == null || (!force && TextUtils.equals(trackKey, entry.key))) return;
        // A clock pick, or a title match other than now-playing, is shown with its own elapsed time
        // and successor; otherwise the server's now-playing applies as it is.
        if ((direction != 0 || entry != track.nowPlayingEntry) && entry.startMs > 0L) {
            long entryStart = entry.startMs;
            PlaylistEntry following = track.nowPlayingEntry;
            ArrayList<PlaylistEntry> laterEntries = track.historyList;
            // following becomes the earliest entry that starts after the chosen one, starting from
            // now-playing when that is later.
            if (following.startMs <= entryStart) {
                following = null;
            }
            for (PlaylistEntry candidate : laterEntries) {
                long start = candidate.startMs;
                if (start > entry.startMs && (following == null || start < following.startMs)) {
                    following = candidate;
                }
            }
            long unlimited = Integer.MAX_VALUE;
            long elapsedLimit;
            if (direction > 0) {
                // Elapsed seconds are capped by the entry's duration when known. Example: program
                // time 350 s, entry start 300 s and duration 240 s give 50 s.
                long seconds = Math.max(0L, programTime - entry.startMs) / 1000L;
                int entryDuration = entry.duration;
                elapsedLimit = Math.min(seconds, entryDuration > 0 ? entryDuration : unlimited);
            } else {
                // In the title branch elapsed time runs up to one millisecond before now-playing
                // began, or to serverNow if earlier.
                long seconds = Math.max(0L, Math.min(serverNow, track.nowPlayingEntry.startMs - 1L) - entry.startMs) / 1000L;
                int entryDuration = entry.duration;
                elapsedLimit = Math.min(seconds, entryDuration > 0 ? entryDuration : unlimited);
            }
            TrackMetadata resolved = new TrackMetadata();
            resolved.trackKey = entry.key;
            resolved.artist = entry.artist;
            resolved.title = entry.title;
            resolved.fullTitle = entry.text;
            resolved.coverUrl = entry.coverUrl;
            resolved.duration = entry.duration;
            resolved.elapsedSeconds = (int) elapsedLimit;
            boolean isCurrent = entry.startMs <= track.nowPlayingEntry.startMs;
            // With no later entry, the server's next title is kept only for an entry at or before
            // now-playing.
            resolved.nextTitle = following != null ? following.text : isCurrent ? track.nextTitle : "";
            resolved.nextCoverUrl = following != null ? following.coverUrl : isCurrent ? track.nextCoverUrl : OG_IMAGE;
            resolved.historyText = track.historyText;
            resolved.historyJson = track.historyJson;
            resolved.listeners = track.listeners;
            // exactPosition lets applyNowPlaying take this elapsed time even when it is lower than
            // the local count.
            resolved.exactPosition = true;
            applyNowPlaying(resolved);
            return;
        }
        applyNowPlaying(track);
    }

    public final void fetchNowPlaying(boolean forceFetch) {
        // Throttled to one fetch per 1.5 s while playing or casting, else 4.5 s, unless forced;
        // the check and update sit in one synchronized block so two threads cannot both pass.
        if (destroyed || !isNetworkAvailable()) return; long fetchNow = SystemClock.elapsedRealtime(); synchronized (this) { if (!forceFetch && fetchNow - lastLiveFetch < (wantedPlayback || casting ? 1500L : 4500L)) return; lastLiveFetch = fetchNow; }
        long lastCheck = lastLiveVideoCheck;
        // Checked at most every 8 s with short timeouts; a live-state update is posted only when
        // the reply has ok true and a boolean radio_stream_live, and every failure is ignored.
        if (lastCheck==0L||fetchNow-lastCheck>=8_000L){lastLiveVideoCheck=fetchNow;HttpURLConnection videoCheck=null;try{videoCheck=(HttpURLConnection)new URL("https://www.radio.example/api/live-video.php").openConnection();videoCheck.setUseCaches(false);videoCheck.setConnectTimeout(1200);videoCheck.setReadTimeout(1500);if(videoCheck.getResponseCode()==200){JSONObject videoJson;try(InputStream videoStream=videoCheck.getInputStream()){videoJson=new JSONObject(readStreamText(videoStream));}Object video=videoJson.opt("radio_stream_live");if(videoJson.optBoolean("ok") && video instanceof Boolean){boolean live=(Boolean)video;handler.post(new StateUpdateTask(this, live, 0));}}}catch(Exception ignored){}finally{if(videoCheck!=null)videoCheck.disconnect();}}
        for (String source : NOWPLAYING_URLS) {
            // The timestamp parameter gives each request a unique URL, which keeps intermediate
            // caches from answering.
            HttpURLConnection connection = null; String requestUrl = source + (source.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis();
            // Non-2xx replies and unparsable bodies move on to the next source.
            try { connection = (HttpURLConnection) new URL(requestUrl).openConnection(); connection.setConnectTimeout(1200); connection.setReadTimeout(2200); connection.setInstanceFollowRedirects(true); connection.setRequestProperty("Accept", "application/json"); connection.setUseCaches(false); connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0"); connection.setRequestProperty("User-Agent", "StreamRadioAndroidNative/2.1.5-meta"); int code = connection.getResponseCode(); InputStream inputStream = code < 200 || code >= 300 ? connection.getErrorStream() : connection.getInputStream(); if (inputStream == null || code < 200 || code >= 300) continue;
                    TrackMetadata metadata=parseNowPlaying(readStreamText(inputStream)); if(metadata==null)continue; metadata.receivedAt=SystemClock.elapsedRealtime(); PlaylistEntry nowPlaying=metadata.nowPlayingEntry; long playedAt=nowPlaying == null ? 0L : nowPlaying.startMs; int elapsed=metadata.elapsedSeconds; long serverNow=connection.getDate();
                    // Prefer the server's own play clock over the HTTP Date header.
                    if(playedAt>0L&&elapsed>=0)serverNow=elapsed*1000L+playedAt;metadata.startMs=serverNow;metadata.serverDate=connection.getDate();handler.post(new TrackUpdateTask(this,metadata,0));publishTrack(metadata);return;
                } catch (Throwable ignored) { } finally { if (connection != null) connection.disconnect(); }
        }
    }

    /**
     * Only one history job runs at a time. The job gets a copy holding only the key and cover URL,
     * so it does not share the object posted to the main thread.
     */
    public final void publishTrack(TrackMetadata metadata) {
        if (destroyed || workers == null || workers.isShutdown()) return;
        if (!historyPending.compareAndSet(false, true)) return;
        // The history worker only needs the track key and cover URL.
        TrackMetadata snapshot = new TrackMetadata();
        snapshot.trackKey = metadata.trackKey;
        snapshot.coverUrl = metadata.coverUrl;
        try { workers.execute(new TrackUpdateTask(this, snapshot, 1)); } catch (RuntimeException rejected) { historyPending.set(false); }
    }

    public final boolean fetchHistory(TrackMetadata metadata) {
        // The same track key is not fetched again within 45 s; key and time are recorded before
        // fetching, so failed attempts are throttled too.
        long nowMs=SystemClock.elapsedRealtime();if(TextUtils.equals(lastHistoryKey,metadata.trackKey)&&nowMs-lastHistoryFetch<45_000L)return false;lastHistoryKey=metadata.trackKey;lastHistoryFetch=nowMs;
        for (String source : HISTORY_URLS) {
            HttpURLConnection connection=null;boolean success=false;String requestUrl=source+(source.contains("?")?"&":"?")+"t="+System.currentTimeMillis();
            // Non-2xx replies, parse errors and empty arrays all move on to the next URL.
            try { connection=(HttpURLConnection)new URL(requestUrl).openConnection();connection.setConnectTimeout(1200);connection.setReadTimeout(1800);connection.setInstanceFollowRedirects(true);connection.setRequestProperty("Accept","application/json");connection.setUseCaches(false);connection.setRequestProperty("Cache-Control","no-cache, no-store, max-age=0");connection.setRequestProperty("User-Agent","StreamRadioAndroidNative/2.1.5-history");int code=connection.getResponseCode();InputStream inputStream=code<200||code>=300?null:connection.getInputStream();if(inputStream==null)continue;String raw=readStreamText(inputStream).trim();JSONArray items=extractHistoryArray(raw);if(items!=null&&items.length()>0)success=parseHistory(metadata,items);}catch(Throwable ignored){}finally{if(connection!=null)connection.disconnect();}if(success)return true;
        }
        return false;
    }

    /**
     * Returns null when there is no now_playing object. Missing artist or title parts come from
     * splitting the song text, and empty values fall back to the default artist and the default
     * title.
     */
    public final TrackMetadata parseNowPlaying(String rawJson) throws JSONException {
        JSONObject root = new JSONObject(rawJson); JSONObject node = root.optJSONObject("now_playing"); if (node == null) return null; JSONObject nowPlayingSong = node.optJSONObject("song"); JSONObject song = nowPlayingSong == null ? new JSONObject() : nowPlayingSong;
        String songArtist = sanitize(song.optString("artist", "")), songTitle = sanitize(song.optString("title", "")), songText = sanitize(song.optString("text", ""));
        if(TextUtils.isEmpty(songArtist)||TextUtils.isEmpty(songTitle)){String[] songParts = splitArtistTitle(songText);if(TextUtils.isEmpty(songArtist))songArtist=songParts[0];if(TextUtils.isEmpty(songTitle))songTitle=songParts[1];}
        String shownArtist = TextUtils.isEmpty(songArtist) ? "DJ Nightwave" : songArtist, shownTitle = TextUtils.isEmpty(songTitle) ? defaultTitle : songTitle, shownFullTitle = shownArtist + " - " + shownTitle;
        // Missing values are derived. Example: duration 0, remaining 120 and elapsed 60 give
        // duration 180; elapsed 0, duration 200 and remaining 50 give elapsed 150.
        int duration = node.optInt("duration", 0), elapsed = node.optInt("elapsed", 0), remaining = node.optInt("remaining", 0); if (duration<=0&&remaining>0&&elapsed>=0)duration=remaining+elapsed;if(elapsed<=0&&duration>0&&remaining>0)elapsed=Math.max(0,duration-remaining);String artUrl=normalizeArtUrl(song.optString("art",OG_IMAGE));
        // Here played_at values up to 20,000,000,000 are seconds and become milliseconds, with
        // negatives clamped to 0. Without an sh_id the key becomes the full title plus the start
        // in seconds.
        String trackKey = String.valueOf(node.optLong("sh_id", 0L)); long nowPlayingStart=node.optLong("played_at", 0L); if(nowPlayingStart<=20_000_000_000L)nowPlayingStart=Math.max(0L,nowPlayingStart)*1000L; if("0".equals(trackKey))trackKey=shownFullTitle+"|"+nowPlayingStart/1000L;
        JSONObject playingNext = root.optJSONObject("playing_next"); JSONObject playingNextSong = playingNext == null ? null : playingNext.optJSONObject("song"); String nextTitle = ""; String nextCoverUrl=OG_IMAGE; if (playingNextSong != null) { String nextArtist = sanitize(playingNextSong.optString("artist", "")), nextSongTitle = sanitize(playingNextSong.optString("title", "")), nextText = sanitize(playingNextSong.optString("text", "")); if(TextUtils.isEmpty(nextArtist)||TextUtils.isEmpty(nextSongTitle)){String[] nextParts = splitArtistTitle(nextText);if(TextUtils.isEmpty(nextArtist))nextArtist=nextParts[0];if(TextUtils.isEmpty(nextSongTitle))nextSongTitle=nextParts[1];}nextTitle=formatTrack(nextArtist,nextSongTitle,nextText);nextCoverUrl=normalizeArtUrl(playingNextSong.optString("art",playingNextSong.optString("album_art",OG_IMAGE)));}
        // The listener count is taken from the listeners object, then the live object, then
        // top-level fields, stopping at the first non-negative value; -1 means unknown.
        JSONObject listenersNode=root.optJSONObject("listeners");int listenerCount=listenersNode!=null?firstNonNegative(listenersNode.optInt("current",-1),listenersNode.optInt("unique",-1),listenersNode.optInt("total",-1),listenersNode.optInt("listeners",-1),listenersNode.optInt("count",-1)):-1;if(listenerCount<0){JSONObject liveNode=root.optJSONObject("live");if(liveNode!=null)listenerCount=firstNonNegative(liveNode.optInt("listeners",-1),liveNode.optInt("listener_count",-1),liveNode.optInt("current",-1));if(listenerCount<0)listenerCount=firstNonNegative(root.optInt("listeners_current",-1),root.optInt("listener_count",-1),root.optInt("online",-1),root.optInt("current",-1));}
        // Unlike parseHistory, entries without a song object are skipped. Times are kept in
        // milliseconds in the entries, while the stored JSON gets seconds.
        StringBuilder historyLines=new StringBuilder();JSONArray historyArray=new JSONArray();ArrayList<PlaylistEntry> historyEntries=new ArrayList<>();JSONArray history=root.optJSONArray("song_history"); if (history != null) { int count=Math.min(14,history.length());for(int index=0;index<count;index++){JSONObject entry=history.optJSONObject(index);if(entry==null)continue;JSONObject entrySong=entry.optJSONObject("song");if(entrySong==null)continue;String artist=sanitize(entrySong.optString("artist","")),title=sanitize(entrySong.optString("title","")),entryText=sanitize(entrySong.optString("text","")),line=formatTrack(artist,title,entryText);if(TextUtils.isEmpty(line))continue;long playedAt=entry.optLong("played_at",0L);if(playedAt<=20_000_000_000L)playedAt=Math.max(0L,playedAt)*1000L;String entryArtUrl=normalizeArtUrl(entrySong.optString("art",OG_IMAGE));long entryId=entry.optLong("sh_id",0L);String historyKey=entryId==0L?line+"|"+playedAt/1000L:String.valueOf(entryId);historyEntries.add(new PlaylistEntry(historyKey,artist,title,line,entryText,entryArtUrl,entry.optInt("duration",0),playedAt));historyLines.append("\u2022 ").append(line).append('\n');JSONObject stored=new JSONObject();stored.put("artist",artist);stored.put("title",title);stored.put("text",line);stored.put("art",entryArtUrl);stored.put("playedAt",playedAt/1000L);historyArray.put(stored);}}
        TrackMetadata metadata=new TrackMetadata();metadata.artist=shownArtist;metadata.title=shownTitle;metadata.fullTitle=shownFullTitle;metadata.coverUrl=artUrl;metadata.duration=duration;metadata.elapsedSeconds=elapsed;metadata.trackKey=trackKey;metadata.nextTitle=nextTitle;metadata.nextCoverUrl=nextCoverUrl;metadata.historyText=historyLines.toString().trim();metadata.historyJson=historyArray.length()>0?historyArray.toString():"";metadata.listeners=listenerCount;metadata.nowPlayingEntry=new PlaylistEntry(trackKey,shownArtist,shownTitle,shownFullTitle,songText,artUrl,duration,nowPlayingStart);metadata.historyList=historyEntries;return metadata;
    }

    public final void applyNowPlaying(TrackMetadata metadata) {
        if (destroyed) return;
        // A new key replaces every shown field and resets cover art and fetch counts; the same key
        // only merges the changed parts.
        boolean trackChanged = !TextUtils.equals(trackKey, metadata.trackKey); long nowMs = System.currentTimeMillis(); int elapsed, incomingElapsed;
        // Elapsed time is clamped to non-negative and anchored at this moment.
        if (trackChanged) { trackKey = metadata.trackKey; artist = cleanText(metadata.artist, "DJ Nightwave"); title = cleanText(metadata.title, defaultTitle); fullTitle = cleanText(metadata.fullTitle, artist + " - " + title); coverUrl = cleanText(metadata.coverUrl, OG_IMAGE); albumArt = null; coverFetchCount = 0; lastCoverFetch = 0L; durationSeconds = Math.max(0, metadata.duration); elapsed = metadata.elapsedSeconds; elapsedBase = Math.max(0, Math.min(Math.max(durationSeconds, elapsed), elapsed)); elapsedBaseAt = SystemClock.elapsedRealtime(); nextTitle = cleanText(metadata.nextTitle, ""); nextCoverUrl = cleanText(metadata.nextCoverUrl, OG_IMAGE); historyText = cleanText(metadata.historyText, ""); historyJson = cleanText(metadata.historyJson, ""); listeners = metadata.listeners; updateMediaMetadata(); loadCoverArt(coverUrl, trackKey); updatePlaybackState(true); postNotification(); broadcastStatus(); return; }
        String newArtist = cleanText(metadata.artist, artist), newTitle = cleanText(metadata.title, title), newFullTitle = cleanText(metadata.fullTitle, newArtist + " - " + newTitle);
        if (!TextUtils.equals(artist, newArtist) || !TextUtils.equals(title, newTitle) || !TextUtils.equals(fullTitle, newFullTitle)) { artist = newArtist; title = newTitle; fullTitle = newFullTitle; updateMediaMetadata(); postNotification(); }
        // Duration is only taken when it was unknown or grows by more than 2 s, so small server
        // jitter does not rewrite metadata.
        int localElapsed = currentElapsedSeconds(); elapsed = metadata.elapsedSeconds; incomingElapsed = Math.max(0, Math.min(Math.max(metadata.duration, elapsed), elapsed)); boolean durationChanged = false; if (metadata.duration > 0 && durationSeconds <= 0) { durationSeconds = metadata.duration; durationChanged = true; } else if (metadata.duration > durationSeconds + 2) { durationSeconds = metadata.duration; durationChanged = true; }
        // Without an exact position, elapsed time is not moved backward. Example: local 100 s and
        // incoming 95 s keep 100; with exactPosition, 95 is used.
        if (!metadata.exactPosition && incomingElapsed < localElapsed && localElapsed > 1) { elapsedBase = localElapsed; } else { elapsedBase = incomingElapsed; } elapsedBaseAt = SystemClock.elapsedRealtime();
        // Empty next, history or listener values keep what is shown, so a sparse reply does not
        // blank them.
        if (!TextUtils.isEmpty(metadata.nextTitle)) { nextTitle = metadata.nextTitle; nextCoverUrl = cleanText(metadata.nextCoverUrl, OG_IMAGE); }
        if (!TextUtils.isEmpty(metadata.historyText)) { historyText = metadata.historyText; } if (!TextUtils.isEmpty(metadata.historyJson)) { historyJson = metadata.historyJson; } if (metadata.listeners >= 0) listeners = metadata.listeners;
        // Cover art follows coverUrl, not trackKey: republish when the URL arrives late or changes for a known track.
        if (!TextUtils.isEmpty(metadata.coverUrl) && !TextUtils.equals(coverUrl, metadata.coverUrl)) { coverUrl = metadata.coverUrl; albumArt = null; coverFetchCount = 0; lastCoverFetch = 0L; updateMediaMetadata(); postNotification(); loadCoverArt(coverUrl, trackKey); }
        // Retries a missing cover; loadCoverArt's spacing limits how often.
        if (albumArt == null) loadCoverArt(coverUrl, trackKey);
        // The playback state is refreshed here only once 10 s have passed since the last one,
        // while the status broadcast is sent every time.
        if (durationChanged) updateMediaMetadata(); if (nowMs - lastBroadcastAt >= 10_000L) updatePlaybackState(false); broadcastStatus();
    }

    /**
     * Only one cover fetch runs at a time. The first three attempts for a cover are at least 15 s
     * apart and later ones 60 s; the counters reset when the track or URL changes. A rejected
     * submission clears the pending flag.
     */
    public final void loadCoverArt(String sourceUrl, String trackId) {
        if (destroyed || coverFetchPending || TextUtils.isEmpty(sourceUrl) || workers == null || workers.isShutdown()) return; long nowMs = SystemClock.elapsedRealtime(), fetchDelayMs = coverFetchCount < 3 ? 15_000L : 60_000L;
        if (lastCoverFetch > 0L && nowMs - lastCoverFetch < fetchDelayMs) return; String trackParameter = trackId == null ? "" : trackId, fetchUrl = Uri.parse(sourceUrl).buildUpon().appendQueryParameter("mmx_track", trackParameter).build().toString(); coverFetchPending = true; coverFetchCount++; lastCoverFetch = nowMs;
        try { workers.execute(new RadioTask(this, fetchUrl, sourceUrl, trackParameter, 0)); } catch (RuntimeException rejected) { coverFetchPending = false; }
    }

    public final void updateMediaMetadata() {
        // The three artwork keys all use artworkUri; duration is set only when known.
        MediaMetadata.Builder builder = new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_MEDIA_ID, trackKey).putString(MediaMetadata.METADATA_KEY_TITLE, title).putString(MediaMetadata.METADATA_KEY_ARTIST, artist).putString(MediaMetadata.METADATA_KEY_ALBUM, getString(R.string.brand)).putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title).putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, artist).putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, fullTitle).putString(MediaMetadata.METADATA_KEY_ART_URI, artworkUri()).putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, artworkUri()).putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, artworkUri());if(durationSeconds>0)builder.putLong(MediaMetadata.METADATA_KEY_DURATION,durationSeconds*1000L);
        if (albumArt != null) { builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, albumArt); builder.putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, albumArt); }
        // Publishing failures are ignored so metadata errors cannot break playback.
        try { mediaSession.setMetadata(builder.build()); } catch (Throwable ignored) {}
    }

    public final void updatePlaybackState(boolean immediate) {
        // Non-immediate calls are dropped within 2 s of the last one; applyNowPlaying's 10 s check
        // reads the same timestamp.
        long nowMs = System.currentTimeMillis(); if (!immediate && nowMs - lastBroadcastAt < 2000L) return; lastBroadcastAt = nowMs;
        boolean castPlaying = !pausedByUser && CastController.isCasting(this), remotePlaying = false; if (!pausedByUser) { RemoteMediaClient client = CastController.currentSession(this); remotePlaying = client != null && CastController.isStation(client.getMediaInfo()) && client.isPlaying(); }
        // Playing when local or remote station audio plays; connecting while playback is wanted
        // without a focus wait, or while casting without a pause; paused otherwise.
        int stateCode = playing || remotePlaying ? PlaybackState.STATE_PLAYING : ((wantedPlayback && !focusPending && !playing) || castPlaying) ? PlaybackState.STATE_CONNECTING : PlaybackState.STATE_PAUSED;
        // Speed 1 while playing lets controllers advance the position from the update time by
        // themselves.
        long position = Math.max(0L, currentElapsedSeconds() * 1000L); float speed = playing || remotePlaying ? 1f : 0f;
        try { mediaSession.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE).setState(stateCode, position, speed, SystemClock.elapsedRealtime()).build()); } catch (Throwable ignored) {}
    }

    public final void broadcastStatus() {
        // Sent only to this package and only to receivers holding the internal permission;
        // preparing mirrors the connecting case of the playback state.
        if (!uiVisible || destroyed) return; Intent intent = new Intent("hu.dortetra.radio.broadcast.STATUS"); intent.setPackage(getPackageName()); intent.putExtra("playing", playing); intent.putExtra("preparing", wantedPlayback && !focusPending && !playing);
        intent.putExtra("quality", quality); Boolean radioStreamStatus=radioStreamLive; if(radioStreamStatus!=null)intent.putExtra("radioStreamLive",radioStreamStatus.booleanValue());
        // The clock fields are added only for local 192 playback; the ahead value is W.v_2.O of
        // the player's X.r, floored at zero.
        if(quality==192&&player!=null&&player.d()&&!casting){
            intent.putExtra("radioClockCapturedMs",System.currentTimeMillis());
            C_2 localPlayer=player;
            localPlayer.F();
            intent.putExtra("radioClockAheadMs",Math.max(0L,W.v_2.O(localPlayer.X.r)));
        }
        intent.putExtra("volume", volume);
        intent.putExtra("artist", artist); intent.putExtra("title", title); intent.putExtra("fullTitle", fullTitle); intent.putExtra("coverUrl", artworkUri());
        intent.putExtra("duration", durationSeconds);
        intent.putExtra("elapsed", currentElapsedSeconds());
        intent.putExtra("remaining", durationSeconds > 0 ? Math.max(0, durationSeconds - currentElapsedSeconds()) : 0);
        intent.putExtra("next", nextTitle); intent.putExtra("nextCoverUrl", nextCoverUrl); intent.putExtra("history", historyText); intent.putExtra("historyJson", historyJson); intent.putExtra("listenersCurrent", listeners); intent.putExtra("state", getString(stateResId)); intent.putExtra("trackKey", trackKey);
        sendBroadcast(intent, "hu.dortetra.radio.permission.INTERNAL_STATUS");
    }

    /**
     * Must run before playing goes false; otherwise the time since the anchor is lost from the
     * elapsed count.
     */
    public final void snapshotElapsed() { elapsedBase = currentElapsedSeconds(); elapsedBaseAt = SystemClock.elapsedRealtime(); }
    /**
     * Adds whole seconds since the anchor only while playing, capped by the duration. Example:
     * base 40 s, anchor 12.7 s ago, duration 50 s gives min(52, 50) = 50.
     */
    public final int currentElapsedSeconds() { long extra = playing && elapsedBaseAt>0L ? Math.max(0L, (SystemClock.elapsedRealtime()-elapsedBaseAt)/1000L) : 0L; long value = Math.max(0L, elapsedBase+extra); return (int)Math.min(durationSeconds > 0 ? durationSeconds : Integer.MAX_VALUE, value); }
    /**
     * Appends the track key as mmx_track, the same scheme loadCoverArt uses for its fetch URL; a
     * parse failure returns the plain cover URL.
     */
    public final String artworkUri() { if (TextUtils.isEmpty(coverUrl)) return ""; try { return Uri.parse(coverUrl).buildUpon().appendQueryParameter("mmx_track", trackKey == null ? "" : trackKey).build().toString(); } catch (Throwable ignored) { return coverUrl; } }
    /**
     * The keys match those read in onCreate; apply writes in the background and failures are
     * ignored.
     */
    public final void savePreferences() { try { getSharedPreferences("dortetra_radio_native_state", MODE_PRIVATE).edit().putBoolean("wanted_playback", wantedPlayback).putInt("quality", quality).putInt("volume", volume).apply(); } catch (Throwable ignored) {} }
}
