/*
 * Handles the receiver's answer to a load request. A current, successful answer makes the player
 * the casting client, marks local playback as stopped for the cast, schedules a refresh and runs
 * onSuccess. A failed answer shows a toast instead. Both outcomes clear pendingClosedSession and
 * then notify the pending listeners before the regular ones.
 */
package app.radio;

import static app.radio.CastController.*;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;

import hu.dortetra.radio.R;

// Result of the load on the receiver: it counts only while the token and the session are still
// the current ones; otherwise the playback no longer wanted is stopped.
public final class ReceiverResultCallback implements ResultCallback<RemoteMediaClient.MediaChannelResult> {
    public final long token;
    public final RemoteMediaClient player;
    public final Context context;
    public final Runnable onSuccess;

    public ReceiverResultCallback(long token, RemoteMediaClient player, Context context, Runnable onSuccess) {
        this.token = token;
        this.player = player;
        this.context = context;
        this.onSuccess = onSuccess;
    }

    @Override public final void onResult(RemoteMediaClient.MediaChannelResult radioResult) {
        if (token != requestCounter || player != currentSession(context)) {
            // The stale player is stopped only when no load is in progress and it still shows a
            // station. A RuntimeException from stop is swallowed because the answer is discarded
            // either way.
            if (!castLoading && isStation(player.getMediaInfo())) {
                try { player.stop(); } catch (RuntimeException ignored) { }
            }
            return;
        }
        pendingClosedSession = null;
        // A status code of zero or below counts as success, the same test MetadataUpdateCallback
        // uses.
        if (radioResult.getStatus().getStatusCode() <= 0) {
            castingClient = player;
            setLocalStoppedForCast(context, true);
            scheduleRefresh(context);
            onSuccess.run();
        } else {
            // castLoading is cleared only if this player never became the casting client, so a
            // cast that is already working keeps its flag after a failed reload.
            if (castingClient != player) castLoading = false;
            Toast.makeText(context, R.string.cast_load_failed, Toast.LENGTH_LONG).show();
        }
        // Listeners are not notified on the stale path above.
        notifyPendingListeners();
        notifyListeners();
    }
}
