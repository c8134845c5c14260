/*
 * Handles the receiver's reply to a metadata update. A reply whose token differs from
 * metadataGeneration is ignored; otherwise it clears metadataPending and then either stores the
 * key in lastMetadata or logs the failing status code.
 */
package app.radio;

import static app.radio.CastController.*;

import android.util.Log;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;

public final class MetadataUpdateCallback implements ResultCallback<RemoteMediaClient.MediaChannelResult> {
    public final long token;
    public final String key;

    public MetadataUpdateCallback(long token, String key) {
        this.token = token;
        this.key = key;
    }

    @Override public final void onResult(RemoteMediaClient.MediaChannelResult radioResult) {
        // A stale reply leaves metadataPending and lastMetadata as they are.
        if (token != metadataGeneration) return;
        metadataPending = false;
        // Only a successful update records the key in lastMetadata.
        if (radioResult.getStatus().getStatusCode() <= 0) lastMetadata = key;
        else Log.w("MMXRadioCast", "Receiver metadata update failed: " + radioResult.getStatus().getStatusCode());
    }
}
