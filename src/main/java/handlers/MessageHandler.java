package handlers;

import hu.dortetra.radio.MainActivity;

// Kind 8: the page channel's web-message listener; each message's data goes to the bridge.
public final class MessageHandler {
    public final int kind;
    public final MainActivity activity;

    public MessageHandler(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    public final void onPostMessage(String data) {
        activity.handleBridgeMessage(data);
    }
}
