/*
 * Handles two broadcasts, chosen by kind. Kind 1 copies the service's status extras into JSON on
 * the owning MainActivity and pushes them to the page. Any other kind treats the owner as
 * NativeRadioService and reacts to connectivity by reconnecting or retrying. The owner is cast to
 * the type its kind expects, so a mismatched pair throws ClassCastException.
 */
package tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import hu.dortetra.radio.MainActivity;
import hu.dortetra.radio.NativeRadioService;

import org.json.JSONObject;

// Kind 1: MainActivity's receiver of the service's status broadcast. Kind 2: the service's
// connectivity receiver.
public final class StatusReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object owner;

    public StatusReceiver(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 1: {
                MainActivity activity = (MainActivity) owner;
                Bundle extras = intent.getExtras();
                // A destroyed activity, or an intent without extras, is dropped before any JSON is
                // built.
                if (activity.destroyed || extras == null) return;
                try {
                    // Every extra is kept under its own key; the copy pushed to the page also
                    // carries the cast fields.
                    JSONObject status = new JSONObject();
                    for (String key : extras.keySet()) status.put(key, JSONObject.wrap(extras.get(key)));
                    activity.pendingStatus = status;
                    // The copy is reparsed from text so that appendState's cast fields reach only
                    // the page push, while pendingStatus keeps the service's extras alone.
                    JSONObject copy = new JSONObject(status.toString());
                    if (activity.castController != null) activity.castController.appendState(copy);
                    activity.pushProxyStatus(copy);
                } catch (Exception ignored) {
                }
                return;
            }
            default: {
                NativeRadioService service = (NativeRadioService) owner;
                if (service.destroyed) return;
                // Both branches run on each connectivity broadcast, so a reconnect starts only
                // when the network is up, playback is wanted, focus is not pending and no player
                // exists.
                if (service.isNetworkAvailable()) {
                    // Back online with playback wanted and no player: reconnect now.
                    if (service.wantedPlayback && !service.focusPending && service.player == null) {
                        service.acquireWakeLock();
                        // Removing a queued reconnect before posting leaves a single pending run
                        // of the task.
                        service.handler.removeCallbacks(service.reconnectTask);
                        service.handler.post(service.reconnectTask);
                        service.requestHistoryRefresh(true);
                    }
                } else {
                    // When the network is down, nothing is torn down here; the service's
                    // retryStreamIfIdle handles it.
                    service.retryStreamIfIdle();
                }
            }
        }
    }
}
