// Stand-in for Firebase's FirebaseMessaging: one per app, with its auto-init flag (e_2), its task
// executor (f) and the token it holds (e(), null until made).
package com.google.firebase.messaging;

import core.AppRegistry;
import messaging.MessagingState;
import threads.NamedThreadFactory;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FirebaseMessaging {
    private static final HashMap<AppRegistry, FirebaseMessaging> BY_APP = new HashMap<>();
    public static MessagingState k;

    public final MessagingState e_2 = new MessagingState();
    public final ExecutorService f = Executors.newSingleThreadExecutor(new NamedThreadFactory("Firebase-Messaging-Task"));
    public volatile String token;

    public static synchronized FirebaseMessaging getInstance(AppRegistry app) {
        return BY_APP.computeIfAbsent(app, a -> new FirebaseMessaging());
    }

    public void g(boolean enabled) {
        e_2.autoInit = enabled;
    }

    public String e() {
        return token;
    }
}
