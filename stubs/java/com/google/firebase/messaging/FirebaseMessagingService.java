// Stand-in for Firebase's FirebaseMessagingService: an intent with the NEW_TOKEN action calls d()
// (onNewToken), any other intent calls c() (onMessageReceived) with its extras.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import messaging.PushMessage;

public abstract class FirebaseMessagingService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
                d();
            } else {
                Bundle extras = intent.getExtras();
                c(new PushMessage(extras == null ? new Bundle() : extras));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void c(PushMessage message) {}

    public void d() {}
}
