// Stand-in for Firebase messaging's AutoInit: the auto-init flag (on by default, as in the library).
package messaging;

public final class MessagingState {
    public volatile boolean autoInit = true;

    public boolean b() {
        return autoInit;
    }
}
