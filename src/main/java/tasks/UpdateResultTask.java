/*
 * Carries a value back to its owner, with kind deciding how owner and value are cast. Kind 2 runs
 * a script string in the activity's WebView. Kind 3 clears the update-check flag and stores an
 * UpdateInfo. Any other kind sends a Payload through the analytics config.
 */
package tasks;

import android.webkit.WebView;

import app.radio.AnalyticsExecutor;
import app.radio.UpdateInfo;

import hu.dortetra.radio.MainActivity;

// Hands a result to its owner on the owner's thread: a page script (2), an update-check result
// (3) or an analytics event (4).
public final class UpdateResultTask implements Runnable {
    public final Object owner;
    public final Object value;
    public final int kind;

    public UpdateResultTask(Object owner, Object value, int kind) {
        this.owner = owner;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                WebView view = ((MainActivity) owner).webView;
                // The script is skipped once the WebView is gone.
                if (view != null) view.evaluateJavascript((String) value, null);
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) owner;
                // The running flag clears whether or not an update came back; a null value leaves
                // any earlier pendingUpdate in place.
                activity.resumeState.checkRunning = false;
                if (value != null) {
                    activity.pendingUpdate = (UpdateInfo) value;
                    activity.maybeShowUpdateDialog();
                }
                return;
            }
            default: {
                AnalyticsExecutor analytics = (AnalyticsExecutor) owner;
                analytics.config.send((data.Payload) value);
            }
        }
    }
}
