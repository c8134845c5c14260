/*
 * Drives Google Cast playback of the station's live stream and keeps local playback, receiver
 * metadata and UI state in step with it. Most state is static, so the activity-bound controller
 * instance and calls that take a NativeRadioService share one picture of the cast. startCast loads
 * the selected stream, while endCast, resumeCast and resetCast tear it down. Both paths fan
 * changes out through notifyListeners and notifyPendingListeners. The instance listens to session
 * and cast-state events and calls syncRemoteClient to adopt, reload or stop what the receiver is
 * playing. appendState turns the current picture into JSON fields.
 */
package app.radio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import hu.dortetra.radio.MainActivity;
import hu.dortetra.radio.NativeRadioService;
import hu.dortetra.radio.R;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public final class CastController implements SessionManagerListener<CastSession> {
    /**
     * isStation and qualityOf compare a receiver's content id against these three URLs. Only
     * HLS_URL and MP3_URL are ever loaded here; LEGACY_URL is only recognised.
     */
    private static final String HLS_URL = "https://stream.radio.example/hls/mainstation/live.m3u8";
    private static final String MP3_URL = "https://stream.radio.example/listen/mainstation/radio.mp3";
    private static final String LEGACY_URL = "https://stream.radio.example/listen/mainstation/128kbps";

    public static Context appContext;
    public static boolean localStoppedForCast;
    public static boolean metadataPending;
    public static long lastMetadataTime;
    public static long metadataGeneration;
    public static String castTitle;
    public static RemoteMediaClient observedClient;
    public static RemoteMediaClient.Callback observedCallback;
    public static Boolean mp3Preferred;
    /**
     * Bumped on each start or end, so a number taken by an earlier startCast no longer matches
     * once a newer request exists.
     */
    public static long requestCounter;
    public static boolean castLoading;
    public static boolean refreshOnReconnect;
    public static boolean stopped;
    public static RemoteMediaClient pendingClosedSession;
    /**
     * Quality reported while a load is in flight; startCast overwrites it with
     * getSelectedStream().
     */
    public static int pendingQuality = 320;
    public static RemoteMediaClient castingClient;
    /**
     * Runs refreshTask on the main looper.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final RetryBackoff retryBackoff = new RetryBackoff();
    public static long refreshStartTime = -1;
    public static String castStation = "Radio Host";
    public static String castImageUrl = "https://www.radio.example/og_image.jpg";
    public static String lastMetadata = "";
    public static final RecoveryTask refreshTask = new RecoveryTask(0);
    /**
     * Listeners are run from a copy, so one may add or remove entries while being notified without
     * a ConcurrentModificationException.
     */
    public static final HashSet<Runnable> castStateListeners = new HashSet<>();
    public static final HashSet<Runnable> pendingCastStateListeners = new HashSet<>();
    public static final ClientState clientState = new ClientState();

    static {
        // The -1 values mark "not yet set"; resetCast restores these same values, including the
        // 1500 delay.
        retryBackoff.stallSince = -1;
        retryBackoff.lastRetryAt = -1;
        retryBackoff.retryDelay = 1500;
        clientState.lastSyncedAt = -1;
    }

    public androidx.mediarouter.app.b_2 castButton;
    public RemoteMediaClient activeSession;
    public boolean startPending;
    public boolean destroyed;
    public long sessionRequestId;
    /**
     * Added to castStateListeners so static notifyListeners calls reach this controller's
     * onUpdate.
     */
    public final Runnable stateObserver = this::notifyStateChanged;
    public int streamQuality = 128;
    public final CastStateListener stateListener = ignored -> notifyStateChanged();
    public final RemoteMediaClient.Callback clientCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            notifyStateChanged();
        }
    };
    public final MainActivity activity;
    public final Runnable onUpdate;
    public final Runnable onFailure;
    public CastContext castContext;

    /**
     * Falls back to a null castContext when the Cast framework throws, and every instance query
     * checks for that null.
     */
    public CastController(MainActivity activity, Runnable onUpdate, Runnable onFailure) {
        this.activity = activity;
        this.onUpdate = onUpdate;
        this.onFailure = onFailure;
        if (castTitle == null) {
            castTitle = activity.getString(R.string.cast_default_subtitle);
        }
        castStateListeners.add(stateObserver);
        try {
            CastContext context = CastContext.getSharedInstance(activity);
            castContext = context;
            context.addCastStateListener(stateListener);
            context.getSessionManager().addSessionManagerListener(this, CastSession.class);
            // Picks up a session that already exists when the controller is created.
            syncRemoteClient();
        } catch (RuntimeException failure) {
            Log.w("RadioCast", "Google Cast unavailable on this device");
            castContext = null;
        }
    }

    /**
     * Marks a load as in flight before issuing it, then asks the receiver to play the selected
     * live stream with autoplay. Returns false only when building or sending the request throws
     * synchronously; the load's outcome goes to ReceiverResultCallback with this request number.
     */
    public static boolean startCast(Context caller, RemoteMediaClient player, String station, String metadata, Runnable updateAction) {
        Context applicationContext = caller.getApplicationContext();
        long req = ++requestCounter;
        refreshOnReconnect = false;
        stopped = false;
        castLoading = true;
        // Marks this player as the one being loaded; appendState and isCasting treat it as casting
        // even before its media info shows a station URL.
        pendingClosedSession = player;
        pendingQuality = getSelectedStream();
        metadataPending = false;
        metadataGeneration++;
        attachSession(applicationContext);
        notifyPendingListeners();
        notifyListeners();
        try {
            // getSelectedStream() of 192 picks the MP3 stream with audio/mpeg; any other value
            // picks HLS.
            String url = getSelectedStream() == 192 ? MP3_URL : HLS_URL;
            String contentType = getSelectedStream() == 192 ? "audio/mpeg" : "application/x-mpegURL";
            MediaMetadata music = buildMusicMetadata(station, metadata, castImageUrl);
            MediaInfo info = new MediaInfo.Builder(url)
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .setContentType(contentType)
                    .setMetadata(music)
                    .build();
            MediaLoadRequestData request = new MediaLoadRequestData.Builder()
                    .setMediaInfo(info)
                    .setAutoplay(true)
                    .build();
            player.load(request).setResultCallback(new ReceiverResultCallback(req, player, applicationContext, updateAction));
            return true;
        } catch (RuntimeException failure) {
            // Only clears the loading flags if no newer start or end has bumped requestCounter
            // meanwhile, so a later request's state is left alone.
            if (req == requestCounter) {
                pendingClosedSession = null;
                castLoading = false;
            }
            notifyPendingListeners();
            notifyListeners();
            return false;
        }
    }

    /**
     * Idempotent: a repeated value sends no intent. Stopping uses startForegroundService on API 26
     * and up, and resuming uses startService. If sending fails the flag returns to false.
     */
    public static void setLocalStoppedForCast(Context context, boolean stopped) {
        if (localStoppedForCast == stopped) return;
        localStoppedForCast = stopped;
        Intent intent = new Intent(context, NativeRadioService.class);
        intent.setAction(stopped ? "hu.dortetra.radio.action.STOP_LOCAL_FOR_CAST" : "hu.dortetra.radio.action.CAST_ENDED");
        try {
            if (stopped && Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (RuntimeException failure) {
            localStoppedForCast = false;
        }
    }

    /**
     * Removing before posting leaves one pending refreshTask, so repeated calls push the run back
     * to 5 s after the latest call.
     */
    public static void scheduleRefresh(Context context) {
        Context applicationContext = appContext = context.getApplicationContext();
        refreshStartTime = -1;
        attachSession(applicationContext);
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.postDelayed(refreshTask, 5000L);
    }

    /**
     * Stops the receiver only if it is loading or playing one of the station URLs, so other media
     * on a shared device is left alone.
     */
    public static void endCast(Context context) {
        RemoteMediaClient player = currentSession(context);
        boolean active = player != null && (pendingClosedSession == player || isStation(player.getMediaInfo()));
        // Stays true once set. It also becomes true when a session object exists but has no
        // connected client while a cast was being loaded or played, so the refresh can pick the
        // session up again.
        refreshOnReconnect = refreshOnReconnect
                || player == null && hasCastSession(context) && (castingClient != null || pendingClosedSession != null);
        castLoading = false;
        stopped = true;
        requestCounter++;
        pendingClosedSession = null;
        resetCast(context.getApplicationContext());
        if (refreshOnReconnect) scheduleRefresh(context);
        if (active) {
            try {
                // If stop throws, a refresh is scheduled to retry through refreshTask.
                player.stop();
            } catch (RuntimeException failure) {
                refreshOnReconnect = true;
                scheduleRefresh(context);
            }
        }
        notifyListeners();
    }

    /**
     * Advancing metadataGeneration puts it past any number already handed to a
     * MetadataUpdateCallback. It also restarts local playback through
     * setLocalStoppedForCast(false).
     */
    public static void resetCast(Context context) {
        mainHandler.removeCallbacks(refreshTask);
        retryBackoff.stallSince = -1;
        retryBackoff.lastRetryAt = -1;
        retryBackoff.retryDelay = 1500;
        castingClient = null;
        metadataPending = false;
        metadataGeneration++;
        notifyPendingListeners();
        setLocalStoppedForCast(context, false);
        notifyListeners();
    }

    /**
     * Pushes the current station, title and image to the receiver's live queue item, but only for
     * the client being cast to, while it is playing and not mid-load.
     */
    public static void updateReceiverMetadata(RemoteMediaClient player) {
        long now = SystemClock.elapsedRealtime();
        String key = castStation + "\n" + castTitle + "\n" + castImageUrl;
        if (!castLoading || player != castingClient || pendingClosedSession != null || !player.isPlaying()) return;
        // Two throttles apply. An unchanged key is skipped, and so is any call while an earlier
        // update is outstanding for under 15 s.
        if (key.equals(lastMetadata) || (metadataPending && now - lastMetadataTime < 15000L)) return;
        long last = lastMetadataTime;
        // lastMetadataTime starts at 0, so the first update is never throttled. With last at 10000
        // ms and now at 13000 ms, the 3000 ms gap is under 5000 ms and the call returns.
        if (last > 0L && now - last < 5000L) return;
        MediaStatus status = player.getMediaStatus();
        MediaQueueItem item = status == null ? null : status.getQueueItemById(status.getCurrentItemId());
        if (item == null) return;
        MediaInfo info = item.getMedia();
        if (info == null || !isStation(info)) return;
        lastMetadataTime = now;
        metadataPending = true;
        long request = ++metadataGeneration;
        try {
            // Round-trips the item through JSON so the metadata is changed on a copy rather than
            // on the status object's own item. The JSON constructor can throw JSONException, hence
            // the catch of Exception.
            MediaQueueItem itemClone = new MediaQueueItem(item.toJson());
            MediaMetadata music = buildMusicMetadata(castStation, castTitle, castImageUrl);
            itemClone.getMedia().getWriter().setMetadata(music);
            MediaQueueItem[] items = new MediaQueueItem[] { itemClone };
            player.queueUpdateItems(items, null).setResultCallback(new MetadataUpdateCallback(request, key));
        } catch (Exception failure) {
            metadataPending = false;
            Log.w("RadioCast", "Receiver metadata update unavailable");
        }
    }

    /**
     * Returns a client only for a connected session; framework exceptions yield null, as with no
     * session at all.
     */
    public static RemoteMediaClient currentSession(Context context) {
        try {
            CastSession session = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
            if (session != null && session.isConnected()) return session.getRemoteMediaClient();
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    public static MediaMetadata buildMusicMetadata(String station, String metadata, String imageUrl) {
        MediaMetadata music = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        music.putString(MediaMetadata.KEY_TITLE, metadata);
        music.putString(MediaMetadata.KEY_ARTIST, station);
        // Zero width and height leave the image dimensions unspecified. The URL passes through
        // normalizeImageUrl, so off-host images are replaced by the default.
        music.addImage(new WebImage(Uri.parse(normalizeImageUrl(imageUrl)), 0, 0));
        return music;
    }

    /**
     * Unlike currentSession, this counts a session that exists but is not connected, which is how
     * a reconnecting cast is told apart from none.
     */
    public static boolean hasCastSession(Context context) {
        try {
            return CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession() != null;
        } catch (RuntimeException ignored) {
        }
        return false;
    }

    /**
     * Without a connected client, a load recorded in castLoading and castingClient plus a
     * surviving session still counts as casting. With a client, the player being loaded counts, as
     * does one playing or buffering a station URL.
     */
    public static boolean isCasting(NativeRadioService service) {
        RemoteMediaClient player = currentSession(service);
        return player == null ? castLoading && castingClient != null && hasCastSession(service)
                : (pendingClosedSession == player || (isStation(player.getMediaInfo()) && (player.isPlaying() || player.isBuffering())));
    }

    public static boolean isStation(MediaInfo media) {
        // Null media or a null content id becomes "", which matches no station URL.
        String url = media == null || media.getContentId() == null ? "" : media.getContentId();
        return HLS_URL.equals(url) || LEGACY_URL.equals(url) || MP3_URL.equals(url);
    }

    public static boolean resumeCast(NativeRadioService service, String station, String metadata, Runnable updateAction) {
        RemoteMediaClient player = currentSession(service);
        // Mid-reconnect, a refresh is scheduled and the cast kept. Otherwise the same teardown as
        // endCast runs, without stopping a receiver.
        if (player == null) {
            if (castLoading && castingClient != null && hasCastSession(service)) {
                scheduleRefresh(service);
                return true;
            }
            castLoading = false;
            stopped = true;
            requestCounter++;
            pendingClosedSession = null;
            resetCast(service.getApplicationContext());
            if (refreshOnReconnect) scheduleRefresh(service);
            return false;
        }
        return startCast(service, player, station, metadata, updateAction);
    }

    /** Bitrate of the stream to cast: 192 for the MP3 stream, 320 for HLS. */
    public static int getSelectedStream() {
        // A null preference, meaning none chosen, yields 192 just like TRUE.
        return Boolean.FALSE.equals(mp3Preferred) ? 320 : 192;
    }

    public static void attachSession(Context context) {
        // Session tracking only runs while someone is registered in pendingCastStateListeners.
        if (pendingCastStateListeners.isEmpty()) return;
        RemoteMediaClient newSession = currentSession(context);
        RemoteMediaClient previous = observedClient;
        if (previous == newSession) return;
        // The old client's callback is removed before switching, so a replaced client no longer
        // drives clientState or metadata updates.
        if (previous != null) previous.unregisterCallback(observedCallback);
        observedClient = newSession;
        // A new client clears clientState's sync flag and time, so a previous client's sync does
        // not carry over.
        if (newSession != clientState.client) {
            clientState.client = newSession;
            clientState.synced = false;
            clientState.lastSyncedAt = -1;
        }
        if (newSession != null) {
            observedCallback = new RemoteMediaClient.Callback() {
                @Override
                public void onStatusUpdated() {
                    // The service's status tick counts the cast as playing from this sync.
                    clientState.synced = newSession.isPlaying();
                    clientState.lastSyncedAt = SystemClock.elapsedRealtime();
                    updateReceiverMetadata(newSession);
                }
            };
            newSession.registerCallback(observedCallback);
            try {
                // Asks for an immediate status so onStatusUpdated fires without waiting for the
                // receiver; failures are ignored.
                newSession.requestStatus();
            } catch (RuntimeException ignored) {
            }
        }
    }

    public static void notifyListeners() {
        ArrayList<Runnable> listeners = new ArrayList<>(castStateListeners);
        for (Runnable listener : listeners) listener.run();
    }

    public static void notifyPendingListeners() {
        ArrayList<Runnable> listeners = new ArrayList<>(pendingCastStateListeners);
        for (Runnable listener : listeners) listener.run();
    }

    /**
     * fallback is used only for null media. Any URL other than HLS or MP3, including the legacy
     * one, reports 128.
     */
    public static int qualityOf(int fallback, MediaInfo media) {
        if (media == null) return fallback;
        String url = media.getContentId() == null ? "" : media.getContentId();
        if (HLS_URL.equals(url)) return 320;
        if (MP3_URL.equals(url)) return 192;
        return 128;
    }

    /** Accepts only https images on the station hosts and drops the tracking query parameters. */
    public static String normalizeImageUrl(String imageUrl) {
        try {
            String value = imageUrl == null ? "" : imageUrl.trim();
            if (value.startsWith("http://")) value = "https://" + value.substring(7);
            URI uri = new URI(value);
            String host = uri.getHost();
            if (value.length() <= 4096 && "https".equalsIgnoreCase(uri.getScheme()) && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && ("www.radio.example".equalsIgnoreCase(host) || "stream.radio.example".equalsIgnoreCase(host))) {
                StringBuilder cleaned = new StringBuilder();
                // Each key is decoded before comparing, so an encoded form of a dropped key is
                // dropped too. For example, "?mmx_track=1&w=2" becomes "?w=2", and kept parts stay
                // in their raw encoded form.
                if (uri.getRawQuery() != null) for (String part : uri.getRawQuery().split("&")) {
                    String key = URLDecoder.decode(part.split("=", 2)[0], "UTF-8");
                    if ("mmx_track".equals(key) || "mmx_retry".equals(key)) continue;
                    if (cleaned.length() > 0) cleaned.append('&');
                    cleaned.append(part);
                }
                // Rebuilt from authority, path and filtered query only, so any fragment is
                // discarded.
                return new URI("https://" + uri.getRawAuthority() + uri.getRawPath() + (cleaned.length() > 0 ? "?" + cleaned : "")).toASCIIString();
            }
        } catch (Exception ignored) {
        }
        // Reached for a rejected host, scheme, port or length, for user info, and for unparsable
        // input, including null or empty strings.
        return "https://www.radio.example/og_image.jpg";
    }

    @Override
    public void onSessionEnded(CastSession session, int error) {
        castLoading = false;
        resetCast(activity);
        syncRemoteClient();
        notifyStateChanged();
    }

    @Override
    public void onSessionEnding(CastSession session) {
        notifyStateChanged();
    }

    @Override
    public void onSessionResumeFailed(CastSession session, int error) {
        notifyStateChanged();
    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended) {
        syncRemoteClient();
        // After a resume with station media on the receiver and no explicit stop, onFailure is
        // run.
        if (!stopped && activeSession != null && isStation(activeSession.getMediaInfo())) onFailure.run();
        notifyStateChanged();
    }

    @Override
    public void onSessionStartFailed(CastSession session, int error) {
        startPending = false;
        notifyStateChanged();
    }

    @Override
    public void onSessionStarting(CastSession session) {
        notifyStateChanged();
    }

    @Override
    public void onSessionResuming(CastSession session, String sessionId) {
        notifyStateChanged();
    }

    @Override
    public void onSessionStarted(CastSession session, String id) {
        syncRemoteClient();
        // A cast is started automatically only when a start was requested and no newer request has
        // bumped requestCounter since sessionRequestId was recorded.
        if (startPending && sessionRequestId == requestCounter) {
            RemoteMediaClient player = null;
            CastSession current = castContext == null ? null : castContext.getSessionManager().getCurrentCastSession();
            if (current != null) player = current.getRemoteMediaClient();
            if (player != null) startCast(activity, player, castStation, castTitle, onFailure);
        }
        // Cleared after the check so syncRemoteClient above does not act on the receiver while the
        // start is still pending.
        startPending = false;
        notifyStateChanged();
    }

    @Override
    public void onSessionSuspended(CastSession session, int reason) {
        notifyStateChanged();
    }

    /**
     * Exceptions from the Cast framework or JSON leave the fields written so far in place.
     */
    public final void appendState(JSONObject state) {
        Context context = activity;
        try {
            state.put("castAvailable", isCastAvailable());
            state.put("castConnected", isConnected());
            state.put("castHlsOnly", isConnected() && getSelectedStream() == 320);
            RemoteMediaClient player = null;
            CastSession session = castContext == null ? null : castContext.getSessionManager().getCurrentCastSession();
            String device = session != null && session.getCastDevice() != null ? session.getCastDevice().getFriendlyName() : "";
            state.put("castDevice", device);
            if (isConnected()) player = session.getRemoteMediaClient();
            // Connecting case: a session exists without a connected client while a load is
            // recorded, so the cast is shown as preparing.
            if (player == null && castLoading && castingClient != null && hasCastSession(context)) {
                state.put("playing", false);
                state.put("preparing", true);
                state.put("quality", getSelectedStream());
                state.put("castHlsOnly", getSelectedStream() == 320);
                state.put("state", "Cast \u00b7 " + context.getString(R.string.cast_connecting));
            }
            // When a client is connected and loading or playing a station, this block overrides
            // the fields above.
            if (player != null && (pendingClosedSession == player || isStation(player.getMediaInfo()))) {
                state.put("playing", player.isPlaying());
                state.put("preparing", pendingClosedSession == player || player.isBuffering());
                int quality = pendingClosedSession == player ? pendingQuality : qualityOf(streamQuality, player.getMediaInfo());
                state.put("quality", quality);
                // The Cast volume in 0.0–1.0 becomes a percentage, for example 0.37 becomes 37.
                state.put("volume", Math.round(session.getVolume() * 100.0));
                state.put("state", "Cast \u00b7 " + state.optString("castDevice", ""));
            }
        } catch (RuntimeException | JSONException ignored) {
        }
    }

    public final boolean isCastAvailable() {
        if (castContext == null) return false;
        // True while connected, or whenever the framework reports any state other than no devices.
        return isConnected() || castContext.getCastState() != CastState.NO_DEVICES_AVAILABLE;
    }

    public final boolean isConnected() {
        CastSession session = castContext == null ? null : castContext.getSessionManager().getCurrentCastSession();
        return session != null && session.isConnected();
    }

    public final void syncRemoteClient() {
        // Unregistering first keeps clientCallback attached to one client at a time.
        if (activeSession != null) activeSession.unregisterCallback(clientCallback);
        CastSession session = castContext == null ? null : castContext.getSessionManager().getCurrentCastSession();
        activeSession = session == null ? null : session.getRemoteMediaClient();
        if (activeSession == null) return;
        activeSession.registerCallback(clientCallback);
        // With a start pending, onSessionStarted issues the load, so the receiver is left
        // untouched here.
        if (startPending) return;
        // After an explicit end, a station still playing on a reconnected receiver is stopped.
        if (stopped && isStation(activeSession.getMediaInfo())) {
            try {
                activeSession.stop();
            } catch (RuntimeException ignored) {
            }
            return;
        }
        // Adopts a receiver already playing or buffering the station, as after an app restart.
        if (isConnected() && isStation(activeSession.getMediaInfo()) && (activeSession.isPlaying() || activeSession.isBuffering())) {
            castLoading = true;
            castingClient = activeSession;
            String url = getSelectedStream() == 192 ? MP3_URL : HLS_URL;
            String current = activeSession.getMediaInfo().getContentId();
            // A URL that differs from the selected stream, including the legacy URL, is reloaded
            // with the selected one. A matching URL only stops local playback and schedules a
            // refresh.
            if (!url.equals(current == null ? "" : current)) {
                CastSession currentSession = castContext == null ? null : castContext.getSessionManager().getCurrentCastSession();
                RemoteMediaClient player = currentSession == null ? null : currentSession.getRemoteMediaClient();
                if (player != null) startCast(activity, player, castStation, castTitle, onFailure);
            } else {
                setLocalStoppedForCast(activity, true);
                scheduleRefresh(activity);
            }
        }
    }

    public final void notifyStateChanged() {
        // After destroyed is set, events no longer reach onUpdate.
        if (!destroyed) onUpdate.run();
    }
}
