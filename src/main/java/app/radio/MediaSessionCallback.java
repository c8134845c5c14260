/*
 * Maps media-session transport callbacks onto the shared NativeRadioService. Play restarts at the
 * service's current quality. Pause and stop first clear the casting flag and end any cast, then
 * halt local playback.
 */
package app.radio;

import android.media.session.MediaSession;

import hu.dortetra.radio.NativeRadioService;

// Media-session transport controls (headset, lock screen, car) mapped onto the service's actions.
public final class MediaSessionCallback extends MediaSession.Callback {
    public final int kind;
    public final NativeRadioService service;

    public MediaSessionCallback(int kind, NativeRadioService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void onPlay() {
        service.startPlaybackForQuality(service.quality);
    }

    @Override
    public final void onPause() {
        // Pause holds the service's monitor, so the user-pause flag, the casting flag and the halt
        // change together. onStop takes no lock.
        synchronized (service) {
            service.pausedByUser = true;
            service.casting = false;
            CastController.endCast(service);
            service.haltPlayback(true);
        }
    }

    @Override
    public final void onStop() {
        service.casting = false;
        CastController.endCast(service);
        service.stopPlayback();
    }
}
