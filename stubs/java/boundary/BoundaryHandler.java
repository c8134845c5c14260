// Stand-in for the WebView support library's invocation handler around a listener adapter.
package boundary;

import webfeatures.MessageListenerAdapter;

public final class BoundaryHandler {
    public final MessageListenerAdapter delegate;

    public BoundaryHandler(MessageListenerAdapter delegate) {
        this.delegate = delegate;
    }
}
