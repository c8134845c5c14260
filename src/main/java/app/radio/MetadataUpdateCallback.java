package app.radio;

import static app.radio.CastController.*;

import android.util.Log;

import player.RadioResult;
import response.ResponseListener;

public final class MetadataUpdateCallback implements ResponseListener<RadioResult> {
    public final long token;
    public final String title;

    public MetadataUpdateCallback(long token, String title) {
        this.token = token;
        this.title = title;
    }

    @Override public final void onResult(RadioResult radioResult) {
        // A result from an earlier session is dropped and leaves metadataPending set.
        if (token != sessionCounter) return;
        metadataPending = false;
        // Only a successful update records the title in lastMetadata.
        if (radioResult.status().statusCode <= 0) lastMetadata = title;
        else Log.w("MMXRadioCast", "Receiver metadata update failed: " + radioResult.status().statusCode);
    }
}
