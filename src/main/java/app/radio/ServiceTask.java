/*
 * Runs one NativeRadioService action per instance, chosen by taskId. Case 2 is a refresh loop: it
 * drains forceRefreshPending through fetchNowPlaying until no request is left, then clears
 * trackUpdatePending in every outcome. The default branch asks for a history refresh only while
 * the service has a reason to update and a network is available.
 */
package app.radio;

import hu.dortetra.radio.NativeRadioService;

// Runs one of several NativeRadioService actions, selected by taskId.
public final class ServiceTask implements Runnable {
    public final int taskId;
    public final NativeRadioService service;

    public ServiceTask(NativeRadioService service, int taskId) {
        this.taskId = taskId;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0:
                {
                    service.updatePlaybackTracker();

                    return;
                }

            case 1:
                {
                    if (service.destroyed) return;
                    // casting is set before stopPlayback, so the stop happens with the service
                    // already marked as casting.
                    service.casting = true;
                    service.stopPlayback();

                    return;
                }

            case 2:
                {
                    // Keep refreshing while new refresh requests arrive during a run.
                    try {
                        do {
                            // getAndSet consumes the request before refreshing, so a request
                            // arriving during fetchNowPlaying runs the loop again.
                            boolean force = service.forceRefreshPending.getAndSet(false);
                            if (service.destroyed) return;
                            service.fetchNowPlaying(force);
                        } while (service.forceRefreshPending.get() && !service.destroyed);
                    }
            finally {
                        // Runs even after an exception or the early destroyed return, so this task
                        // never leaves trackUpdatePending set.
                        service.trackUpdatePending.set(false);
                        // A request that arrived after the loop's last check is passed on through
                        // requestHistoryRefresh(false) instead of being lost.
                        if (service.forceRefreshPending.get() && !service.destroyed) {
                            service.requestHistoryRefresh(false);
                        }
                    }

                    return;
                }

            default:
                {
                    // && binds tighter than ||, so the task returns when the service is destroyed,
                    // when uiVisible, wantedPlayback and casting are all false, or when no network
                    // is available. Example: with the UI hidden, no playback wanted, casting true
                    // and the network up, the refresh runs.
                    if (service.destroyed || !service.uiVisible && !service.wantedPlayback && !service.casting || !service.isNetworkAvailable()) return;

                    service.requestHistoryRefresh(false);

                    return;
                }

        }
    }
}
