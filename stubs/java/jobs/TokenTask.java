// Stand-in for Firebase messaging's token jobs. Kind 0 completes the source with the app's token,
// made once and kept; kind 1 deletes the token.
package jobs;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

import tasks.ResultSource;

public final class TokenTask implements Runnable {
    private final FirebaseMessaging messaging;
    private final ResultSource source;
    private final int kind;

    public TokenTask(FirebaseMessaging messaging, ResultSource source, int kind) {
        this.messaging = messaging;
        this.source = source;
        this.kind = kind;
    }

    @Override
    public void run() {
        synchronized (messaging) {
            if (kind == 0) {
                if (messaging.token == null) messaging.token = "fcm-" + UUID.randomUUID();
                source.task.complete(messaging.token);
            } else {
                messaging.token = null;
                source.task.complete(null);
            }
        }
    }
}
