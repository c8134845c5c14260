// Stand-in for Firebase's RemoteMessage: the delivered extras and their string data.
package messaging;

import android.os.Bundle;

import androidx.collection.ArrayMap;

public final class PushMessage {
    public final Bundle bundle;

    public PushMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public ArrayMap<String, String> data() {
        ArrayMap<String, String> data = new ArrayMap<>();
        // Reserved keys like from stay here; RemoteMessage.getData drops them.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) data.put(key, (String) value);
        }
        return data;
    }
}
