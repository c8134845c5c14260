// Stand-in for androidx.webkit's WebMessageListenerAdapter: hands a page message's data to the
// app's listener.
package webfeatures;

import handlers.MessageHandler;

public final class MessageListenerAdapter {
    private final MessageHandler listener;

    public MessageListenerAdapter(int kind, MessageHandler listener) {
        this.listener = listener;
    }

    public void onPostMessage(String data) {
        listener.onPostMessage(data);
    }
}
