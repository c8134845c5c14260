// Stand-in for the Cast framework's MediaQueueItem: an item id and its media, with a JSON round trip.
package com.google.android.gms.cast;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaQueueItem {
    private final int itemId;
    private final MediaInfo media;

    // The receiver stand-in queues a loaded media as item 1.
    public MediaQueueItem(MediaInfo media) {
        this.itemId = 1;
        this.media = media;
    }

    public MediaQueueItem(JSONObject json) throws JSONException {
        itemId = json.getInt("itemId");
        media = new MediaInfo(json.getJSONObject("media"));
    }

    public int getItemId() {
        return itemId;
    }

    public MediaInfo getMedia() {
        return media;
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("itemId", itemId).put("media", media.toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
