package app.radio;

import static app.radio.CastController.*;

import android.content.Context;
import android.widget.Toast;

import player.RadioPlayer;
import player.RadioResult;
import response.ResponseListener;

// Esito del caricamento sul receiver: vale solo se token e sessione sono ancora
// quelli correnti, altrimenti la riproduzione non più voluta viene fermata.
public final class ReceiverResultCallback implements ResponseListener<RadioResult> {
    public final long token;
    public final RadioPlayer player;
    public final Context context;
    public final Runnable onSuccess;

    public ReceiverResultCallback(long token, RadioPlayer player, Context context, Runnable onSuccess) {
        this.token = token;
        this.player = player;
        this.context = context;
        this.onSuccess = onSuccess;
    }

    @Override public final void onResult(RadioResult radioResult) {
        // A result from an older request or a replaced session is stale. Its stream is stopped
        // only if casting is no longer wanted.
        if (token != requestId || player != currentSession(context)) {
            if (!loading && isRadioStream(player.mediaItem())) {
                try { player.stop(); } catch (RuntimeException ignored) { }
            }
            return;
        }
        pendingSession = null;
        // A status code of zero or below counts as success.
        if (radioResult.status().statusCode <= 0) {
            candidateSession = player;
            setLocalStoppedForCast(context, true);
            scheduleRefresh(context);
            onSuccess.run();
        } else {
            // A failed load keeps loading true when this player already had a successful load.
            if (candidateSession != player) loading = false;
            Toast.makeText(context, 2131689644, Toast.LENGTH_LONG).show();
        }
        notifyPendingListeners();
        notifyListeners();
    }
}
