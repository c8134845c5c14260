/*
 * Runs one of four periodic or one-shot jobs against the service, chosen by the kind fixed at
 * construction. Kind 0 is a status tick that re-posts itself on the service handler. Kind 1 runs a
 * single tracker update. Kind 2 is a now-playing poll that repeats every 750 ms for as long as a
 * player exists and playback is wanted. Any other kind is a one-shot retry that starts playback at
 * the current quality. Every branch checks the service's destroyed flag and returns early when it
 * is set.
 */
package app.radio;

import hu.dortetra.radio.NativeRadioService;

public final class PlaybackTicker implements Runnable {
    public final int kind;
    public final NativeRadioService service;

    public PlaybackTicker(NativeRadioService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NativeRadioService nativeRadioService = this.service;
        switch (this.kind) {
            case 0:
                if (nativeRadioService.destroyed) {
                    return;
                }
                nativeRadioService.checkStalledPlayback();
                // Wake lock, notification and playback state are refreshed only while playing or
                // connecting, not while idle.
                if (nativeRadioService.playing || nativeRadioService.connecting) {
                    if (!nativeRadioService.focusPending) {
                        nativeRadioService.acquireWakeLock();
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    // Throttled by elapsed time: with lastNotifyAt at 100000 and now at 125000 the
                    // gap is 25000 ms, so the notification is skipped on this tick.
                    if (currentTimeMillis - nativeRadioService.lastNotifyAt >= 30000L) {
                        nativeRadioService.postNotification();
                    }
                    if (currentTimeMillis - nativeRadioService.lastBroadcastAt >= 10000L) {
                        nativeRadioService.updatePlaybackState(false);
                    }
                }
                if (nativeRadioService.uiVisible) {
                    nativeRadioService.broadcastStatus();
                }
                // The tick repeats every 5 s while the UI is visible and every 10 s otherwise;
                // returning earlier, on destroy, ends the loop.
                nativeRadioService.handler.postDelayed(this, nativeRadioService.uiVisible ? 5000L : 10000L);
                return;
            case 1:
                if (nativeRadioService.destroyed) {
                    return;
                }
                nativeRadioService.updatePlaybackTracker();
                return;
            case 2:
                if (nativeRadioService.destroyed) {
                    return;
                }
                // Returning here without re-posting stops the 750 ms poll, so it needs a new task
                // posted to restart.
                if (nativeRadioService.player == null || !nativeRadioService.wantedPlayback) {
                    return;
                }
                nativeRadioService.syncNowPlaying(false);
                nativeRadioService.handler.postDelayed(this, 750L);
                return;
            default:
                if (!nativeRadioService.wantedPlayback) {
                    return;
                }
                if (nativeRadioService.focusPending || nativeRadioService.destroyed) {
                    return;
                }
                // Skipped when playback is already running or starting, so a retry never starts a
                // second stream.
                if (nativeRadioService.playing || nativeRadioService.connecting) {
                    return;
                }
                nativeRadioService.startPlaybackForQuality(nativeRadioService.quality);
                return;
        }
    }
}
