// Stand-in for Firebase's RemoteMessage: the delivered extras and their string data.
package messaging;

import android.os.Bundle;

import collection.SimpleMap;

public final class PushMessage {
    public final Bundle bundle;

    public PushMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public SimpleMap data() {
        SimpleMap data = new SimpleMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) data.put(key, (String) value);
        }
        return data;
    }
}
