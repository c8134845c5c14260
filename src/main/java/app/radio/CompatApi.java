/*
 * Static wrappers around Android APIs from API level 26 onward: notification channels,
 * AudioFocusRequest builders, receiver registration with flags, abandoning focus by request, and
 * StrictMode unbuffered-I/O detection. Apart from noOp, callers must only reach these methods on
 * such devices.
 */
package app.radio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.StrictMode;

public abstract class CompatApi {
    public static NotificationChannel getNotificationChannel(NotificationManager notificationManager) {
        // Returns null until a channel with this id has been created; the id matches the one
        // createNotificationChannel uses.
        return notificationManager.getNotificationChannel("mmx_radio_announcements");
    }

    public static NotificationChannel createNotificationChannel(String name) {
        // Constructing the channel registers nothing; it exists only once it is passed to
        // NotificationManager.createNotificationChannel.
        return new NotificationChannel("mmx_radio_announcements", name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static AudioFocusRequest.Builder audioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    public static AudioFocusRequest.Builder audioFocusRequestBuilderFrom(AudioFocusRequest audioFocusRequest) {
        return new AudioFocusRequest.Builder(audioFocusRequest);
    }

    public static void noOp() {
    }

    public static void registerReceiverCompat(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, Handler handler, int flags) {
        // A null broadcastPermission asks no permission of senders.
        context.registerReceiver(broadcastReceiver, intentFilter, null, handler, flags);
    }

    public static void abandonAudioFocus(AudioManager audioManager, AudioFocusRequest audioFocusRequest) {
        // The abandon only matches if this is the same request object that was used when focus was
        // requested.
        audioManager.abandonAudioFocusRequest(audioFocusRequest);
    }

    public static void enableUnbufferedIoDetection(StrictMode.ThreadPolicy.Builder builder) {
        builder.detectUnbufferedIo();
    }
}
