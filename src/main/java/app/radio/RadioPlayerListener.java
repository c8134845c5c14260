/*
 * Receives callbacks for one player instance and writes the result into state it shares with the
 * service: the connecting, playing, stateResId, retryDelay and lastStreamTitle fields. It then
 * pushes that state out through status broadcasts, notifications and playback-state updates. Each
 * handler with a body first checks that its generation and player still match the service's
 * current ones. Error callbacks and ended live streams schedule a reconnect through retryPlayback.
 * Stream metadata can change the now-playing title.
 */
package app.radio;

import T.K_2;
import T.L_2;
import T.X_2;
import T.a0_2;

import android.text.TextUtils;
import android.util.Log;

import hu.dortetra.radio.NativeRadioService;
import hu.dortetra.radio.R;

import java.util.List;

/** Routes player events to the service, ignoring events from a replaced player. */
public final class RadioPlayerListener implements K_2 {
    private static final String TAG = "MMXRadioPlayback";

    public final NativeRadioService service;
    /**
     * Captured when the listener is built and compared with service.generation on every handled
     * event. For example, a listener built with 4 stops acting once the service has moved to 5.
     */
    public final int generation;
    public final a0.C_2 player;

    public RadioPlayerListener(NativeRadioService service, int generation, a0.C_2 player) {
        this.service = service;
        this.generation = generation;
        this.player = player;
    }

    @Override
    public final void a(int value) {}

    @Override
    public final void b(int value) {}

    @Override
    public final void c(T.e value) {}

    @Override
    public final void d(T.H_2 error) {}

    @Override
    public final void e(T.I_2 value) {}

    @Override
    public final void f(T.z_2 value, int code) {}

    @Override
    public final void g(boolean flag) {}

    @Override
    public final void h(T.H_2 error) {
        // A stale listener returns here before logging or retrying, so an old player's failure
        // cannot restart the current stream.
        if (generation != service.generation || service.player != player) {
            return;
        }
        Throwable cause = error.getCause();
        if (cause instanceof Y.m_2) {
            Y.m_2 httpError = (Y.m_2) cause;
            String path = httpError.i.a.getPath();
            // The HTTP error is labelled by the failing request's path: a path such as
            // /live/index.m3u8 gives "playlist", while a null path or any other path gives
            // "audio".
            String part = path != null && path.endsWith(".m3u8") ? "playlist" : "audio";
            Log.w(TAG, "Stream HTTP error; status=" + httpError.k + "; part=" + part + "; quality=" + service.quality);
        } else {
            Log.w(TAG, "Stream error; code=" + error.g + "; quality=" + service.quality);
        }
        // The reconnect runs after 800 ms, and its shown state depends on whether the network is
        // currently up.
        service.retryPlayback(service.isNetworkAvailable() ? R.string.state_reconnecting : R.string.state_network_wait, 800L);
        service.requestHistoryRefresh(true);
    }

    @Override
    public final void i(boolean flag) {}

    @Override
    public final void k(List items) {}

    @Override
    public final void l(int value, boolean flag) {}

    @Override
    public final void m(int reason, boolean playWhenReady) {
        // Reason 3: the audio output went away while playing
        if (generation != service.generation || service.player != player || playWhenReady || reason != 3) {
            return;
        }
        Log.i(TAG, "Playback interrupted: audio output disconnected");
        service.stopPlayback();
    }

    @Override
    public final void n(float value) {}

    @Override
    public final void p(int code, L_2 first, L_2 second) {}

    @Override
    public final void q(int playbackState) {
        if (generation != service.generation || service.player != player) {
            return;
        }
        // 2 = buffering, 3 = ready, 4 = ended
        if (playbackState == 2) {
            // Offline buffering hands off to retryStreamIfIdle and returns early, skipping the
            // status broadcast and updatePlaybackTracker below.
            if (!service.isNetworkAvailable()) {
                service.retryStreamIfIdle();
                return;
            }
            service.snapshotElapsed();
            service.connecting = true;
            service.playing = false;
            service.stateResId = R.string.state_connecting;
            service.broadcastStatus();
        } else if (playbackState == 3) {
            service.connecting = false;
            // The playing flag is taken from the player itself rather than assumed from the ready
            // state.
            service.playing = player.d();
            // If playback is wanted but the player is not playing, the service stays in
            // connecting. For example, wantedPlayback true and d() false gives connecting true and
            // state_connecting.
            service.connecting = service.wantedPlayback && !service.playing;
            boolean ready = service.playing;
            service.stateResId = ready
                    ? R.string.state_playing
                    : (service.connecting ? R.string.state_connecting : R.string.state_ready);
            // Reaching the ready state resets the retry delay to 900 ms.
            service.retryDelay = 900L;
            if (ready) {
                service.syncNowPlaying(true);
            }
            service.requestHistoryRefresh(false);
            service.updatePlaybackState(true);
            service.postNotification();
            service.broadcastStatus();
        } else if (playbackState == 4 && service.wantedPlayback) {
            Log.i(TAG, "Live stream ended; reconnecting");
            service.retryPlayback(service.isNetworkAvailable() ? R.string.state_reconnecting : R.string.state_network_wait, 700L);
        }
        service.updatePlaybackTracker();
    }

    @Override
    public final void r(T.C_2 value) {}

    @Override
    public final void s(V.c_2 value) {}

    @Override
    public final void t(a0_2 value) {}

    @Override
    public final void u(X_2 value) {}

    @Override
    public final void v(int first, int second) {}

    @Override
    public final void x(T.E_2 metadata) {
        // Metadata is ignored entirely when quality is 320.
        if (generation != service.generation || service.player != player || service.quality == 320) {
            return;
        }
        T.D_2[] entries = metadata.g;
        for (int i = 0; i < entries.length; i++) {
            T.D_2 entry = entries[i];
            if (entry instanceof E0.c_2) {
                String raw = ((E0.c_2) entry).h;
                String sanitized = NativeRadioService.sanitize(raw);
                // Empty titles and titles equal to the last one are skipped, so a repeated tag
                // triggers no sync. The loop goes through every entry, so several new titles in
                // one batch each cause a sync and a history refresh.
                if (!TextUtils.isEmpty(sanitized) && !TextUtils.equals(sanitized, service.lastStreamTitle)) {
                    service.lastStreamTitle = sanitized;
                    service.syncNowPlaying(true);
                    service.requestHistoryRefresh(true);
                }
            }
        }
    }

    @Override
    public final void y(T.J_2 value) {}

    @Override
    public final void z(boolean isPlaying) {
        if (generation != service.generation || service.player != player) {
            return;
        }
        if (!isPlaying) {
            // The elapsed snapshot is taken before playing is set to false, while the service
            // still holds the previous playing state.
            service.snapshotElapsed();
        }
        service.playing = isPlaying;
        service.updatePlaybackTracker();
        // Connecting is set only when playback is wanted, the player is not playing, and p()
        // returns 2. Any other stop shows state_ready.
        service.connecting = service.wantedPlayback && !isPlaying && player.p() == 2;
        service.stateResId = isPlaying ? R.string.state_playing : (service.connecting ? R.string.state_connecting : R.string.state_ready);
        if (isPlaying) {
            service.syncNowPlaying(true);
        }
        service.updatePlaybackState(true);
        service.broadcastStatus();
        service.postNotification();
    }
}
