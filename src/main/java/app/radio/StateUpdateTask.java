/*
 * Pushes a boolean into state held by the target, with the kind choosing which. Kind 0 records
 * whether the radio stream is live on the service and the cast controller. It may restart casting
 * or local playback at a new quality, then broadcasts status. Other kinds set a flag on the held
 * state and emit event 23, but only when the value actually changes.
 */
package app.radio;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import hu.dortetra.radio.NativeRadioService;

public final class StateUpdateTask implements Runnable {
    public final boolean enabled;
    public final int kind;
    public final Object target;

    public StateUpdateTask(Object target, boolean enabled, int kind) {
        this.kind = kind;
        this.target = target;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        final boolean enabled = this.enabled;
        Object target = this.target;
        switch (kind) {
            case 0:
                NativeRadioService service = (NativeRadioService) target;
                // radioStreamLive is a Boolean, and null means unset, so the first call never
                // counts as unchanged.
                if (service.destroyed || Boolean.valueOf(enabled).equals(service.radioStreamLive)) {
                    return;
                }
                boolean wasUnset = service.radioStreamLive == null;
                service.radioStreamLive = enabled;
                // The service flag and the cast preference are set together so both sides agree.
                CastController.mp3Preferred = enabled;
                RemoteMediaClient currentSession = CastController.currentSession(service);
                // Recasts only when enabling during a cast load with an active, unclosed session
                // that is playing or buffering a station whose quality is not already 192, moving
                // the receiver to the 192 stream.
                if (enabled && CastController.castLoading && currentSession != null && CastController.pendingClosedSession == null && (currentSession.isPlaying() || currentSession.isBuffering()) && CastController.isStation(currentSession.getMediaInfo()) && CastController.qualityOf(192, currentSession.getMediaInfo()) != 192) {
                    CastController.startCast(service, currentSession, CastController.castStation, CastController.castTitle, new RecoveryTask(1));
                }
                CastController.notifyListeners();
                // Local playback is touched only when wanted and not casting.
                if (service.wantedPlayback && !service.casting) {
                    // Enabled gives 192. Disabled on the first call gives fallbackQuality.
                    // Disabled later gives the current quality, which equals service.quality, so
                    // no restart follows.
                    int targetQuality = enabled ? 192 : wasUnset ? service.fallbackQuality : service.quality;
                    if (service.quality != targetQuality) {
                        service.startPlaybackForQuality(targetQuality);
                    }
                }
                service.broadcastStatus();
                return;
            default:
                c0.n_2 holder = (c0.n_2) target;
                a0.z_2 wrapper = holder.c;
                int level = W.v_2.a;
                a0.C_2 state = wrapper.a;
                // Unchanged values return silently, so listeners see event 23 only on a real
                // change.
                if (state.R != enabled) {
                    state.R = enabled;
                    state.l.e(23, new a0.y_2(enabled));
                    return;
                }
                return;
        }
    }
}
