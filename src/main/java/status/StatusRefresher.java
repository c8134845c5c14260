package status;

import hu.dortetra.radio.MainActivity;

// Kind 8: asks the playback service for a fresh status while the activity is in the foreground.
public final class StatusRefresher implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public StatusRefresher(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.foreground && !activity.destroyed) {
            activity.sendServiceAction("hu.dortetra.radio.action.REQUEST_STATUS");
        }
    }
}
