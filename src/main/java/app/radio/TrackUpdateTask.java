/*
 * Handles three steps around one track, the kind selecting which. Kind 0 makes the track current
 * on the service, copies its artist, title and cover into the cast fields, and syncs now-playing.
 * Kind 1 fetches the track's history. When that fetch returns true, it posts kind 2 to the service
 * handler. Kind 2 merges the fetched history into the service, but only if the track is still
 * current, then broadcasts status.
 */
package app.radio;

import android.text.TextUtils;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import hu.dortetra.radio.NativeRadioService;
import hu.dortetra.radio.R;

import java.util.concurrent.atomic.AtomicBoolean;

public final class TrackUpdateTask implements Runnable {
    public final NativeRadioService service;
    public final TrackMetadata track;
    public final int kind;

    public TrackUpdateTask(NativeRadioService service, TrackMetadata track, int kind) {
        this.kind = kind;
        this.service = service;
        this.track = track;
    }

    @Override // java.lang.Runnable
    public final void run() {
        TrackMetadata trackMetadata = this.track;
        NativeRadioService nativeRadioService = this.service;
        switch (this.kind) {
            case 0:
                if (nativeRadioService.destroyed) {
                    return;
                }
                nativeRadioService.currentTrack = trackMetadata;
                String artist = trackMetadata.artist;
                String title = trackMetadata.title;
                // Null artist or title falls back to fixed defaults, so the cast fields are
                // never set to null here.
                CastController.castStation = artist == null ? "Sample Stream Host" : artist;
                CastController.castTitle = title == null ? nativeRadioService.getString(R.string.cast_default_subtitle) : title;
                // The cover URL is normalized before the cast receiver sees it.
                CastController.castImageUrl = CastController.normalizeImageUrl(trackMetadata.coverUrl);
                RemoteMediaClient currentSession = CastController.currentSession(nativeRadioService);
                // Receiver metadata is refreshed only when this session is the client being
                // loaded, not for another cast session.
                if (currentSession != null && CastController.castingClient == currentSession && CastController.castLoading) {
                    CastController.updateReceiverMetadata(currentSession);
                }
                nativeRadioService.syncNowPlaying(true);
                return;
            case 1:
                // historyPending is reset in finally, so a new history fetch can start even when
                // fetchHistory throws. A true result is applied by kind 2 on the handler.
                AtomicBoolean historyPending = nativeRadioService.historyPending;
                try {
                    if (nativeRadioService.fetchHistory(trackMetadata)) {
                        nativeRadioService.handler.post(new TrackUpdateTask(nativeRadioService, trackMetadata, 2));
                    }
                    return;
                } finally {
                    historyPending.set(false);
                }
            default:
                TrackMetadata currentTrack = nativeRadioService.currentTrack;
                if (nativeRadioService.destroyed) {
                    return;
                }
                // Compares against the current track's key, or the service's own key when there is
                // none; if the track changed between fetch and post, the history is dropped.
                if (!TextUtils.equals(currentTrack != null ? currentTrack.trackKey : nativeRadioService.trackKey, trackMetadata.trackKey)) {
                    return;
                }
                String historyText = trackMetadata.historyText;
                // Empty values keep the previous history, so a partial result does not erase what
                // was shown.
                if (!TextUtils.isEmpty(historyText)) {
                    nativeRadioService.historyText = historyText;
                }
                String historyJson = trackMetadata.historyJson;
                if (!TextUtils.isEmpty(historyJson)) {
                    nativeRadioService.historyJson = historyJson;
                }
                // Copies the merged values back so the current track and the service report the
                // same history.
                if (currentTrack != null) {
                    currentTrack.historyText = nativeRadioService.historyText;
                    currentTrack.historyJson = nativeRadioService.historyJson;
                }
                // Status is broadcast even when neither history value changed.
                nativeRadioService.broadcastStatus();
                return;
        }
    }
}
