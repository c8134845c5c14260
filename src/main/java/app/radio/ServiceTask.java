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
                    NativeRadioService self = service;

                    self.restartCheckOnce();

                    return;
                }

            case 1:
                {
                    NativeRadioService self = service;

                    if (self.destroyed) return;
                    // casting stays true after local playback stops; the default case keeps
                    // refreshing history while it is set.
                    self.casting = true;
                    self.stopPlayback();

                    return;
                }

            case 2:
                {
                    NativeRadioService self2 = service;

                    // Keep refreshing while new refresh requests arrive during a run.
                    try {
                        do {
                            // getAndSet consumes the request before refreshing, so a request
                            // arriving during fetchNowPlaying runs the loop again.
                            boolean force = self2.forceRefreshPending.getAndSet(false);
                            if (self2.destroyed) return;
                            self2.fetchNowPlaying(force);
                        } while (self2.forceRefreshPending.get() && !self2.destroyed);
                    }
            finally {
                        // Cleared in finally so early returns and exceptions still release
                        // trackUpdatePending. A request arriving after the loop goes to
                        // requestHistoryRefresh.
                        self2.trackUpdatePending.set(false);
                        if (self2.forceRefreshPending.get() && !self2.destroyed) {
                            self2.requestHistoryRefresh(false);
                        }
                    }

                    return;
                }

            default:
                {
                    NativeRadioService self5 = service;

                    // Refresh only while the UI is visible, playback is wanted, or casting, and
                    // only with a network.
                    if (self5.destroyed || !self5.uiVisible && !self5.wantedPlayback && !self5.casting || !self5.isNetworkAvailable()) return;

                    self5.requestHistoryRefresh(false);

                    return;
                }

        }
    }
}
