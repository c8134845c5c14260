package data;

import android.util.Log;

// Kind 18 is the analytics sink; kind 19 is one event (name and id). No analytics endpoint is
// named anywhere, so the sink writes each event to the log.
public final class Payload {
    public final int kind;
    public final String event;
    public final String id;

    public Payload(int kind) {
        this(null, null, kind);
    }

    public Payload(String event, String id, int kind) {
        this.event = event;
        this.id = id;
        this.kind = kind;
    }

    public void send(Payload payload) {
        Log.i("MMXRadioAnalytics", payload.event + " " + payload.id);
    }
}
