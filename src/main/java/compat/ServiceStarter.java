/*
 * Gathers platform calls that exist from API 26 on: starting a foreground service, registering a
 * receiver as not exported, creating and configuring the playback notification channel, building
 * notifications for it, and accepting delayed audio focus.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;

// The app's outlined platform calls of API 26 and later.
public final class ServiceStarter {
    /**
     * One channel id is shared by playbackChannel and notificationBuilder, so notifications built
     * here go to the channel created here.
     */
    public static final String PLAYBACK_CHANNEL = "mmx_radio_playback";

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static NotificationChannel playbackChannel(String name) {
        // Low importance shows the playback notification without sound or a heads-up popup.
        return new NotificationChannel(PLAYBACK_CHANNEL, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureChannel(NotificationChannel channel) {
        channel.setShowBadge(false);
        // A null sound and disabled vibration keep the channel silent, even if the importance is
        // later raised.
        channel.setSound(null, null);
        channel.enableVibration(false);
    }

    public static Notification.Builder notificationBuilder(Context context) {
        return new Notification.Builder(context, PLAYBACK_CHANNEL);
    }

    public static AudioFocusRequest.Builder withDelayedFocus(AudioFocusRequest.Builder builder) {
        // Accepting delayed gain lets a focus request come back as delayed instead of failing;
        // focus is then granted later through the request's listener.
        return builder.setAcceptsDelayedFocusGain(true);
    }
}
