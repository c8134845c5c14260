/*
 * Turns push payloads into announcement notifications that open the app when tapped, and
 * reschedules registration through RadioPush. Message handling is a chain of early returns: a
 * wrong channel, push disabled in preferences, notifications not permitted or a blank body each
 * stops it before anything is built. Only after all four checks is the channel created and the
 * notification posted.
 */
package hu.dortetra.radio;

import app.radio.RadioPush;

import androidx.collection.ArrayMap;

import messaging.PushMessage;

import notification.ExpandedTextStyle;
import notification.NotificationBuilder;
import notification.NotificationPoster;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BaseBundle;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Displays announcements received via FCM as a big-text notification when
 * push is enabled. The payload needs a {@code channel} field; the content is
 * {@code body}. Payloads for other channels are ignored.
 */
public final class RadioMessagingService extends FirebaseMessagingService {

    @Override
    public final void c(PushMessage message) {
        ArrayMap<String, String> data = message.data();
        if (!"mmx_radio".equals(data.getOrDefault("channel", null))) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences("radio_push", Context.MODE_PRIVATE);
        // Push stays off until the stored flag is true; a missing preference counts as disabled.
        if (!prefs.getBoolean("enabled", false)) return;
        if (!RadioPush.canPostNotifications(this)) return;

        String body = data.getOrDefault("body", null);
        if (body == null || body.trim().isEmpty()) return;

        RadioPush.createChannel(this);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one. The pending intent is immutable and updates any earlier one that uses request
        // code 0.
        Intent intent = new Intent(this, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        BaseBundle raw = message.bundle;
        String id = raw.getString("google.message_id");
        if (id == null) id = raw.getString("message_id");
        // Hashing the message ID means a redelivered message reuses the same notification id and
        // replaces the earlier notification instead of adding a second one. Without an ID, the
        // current time truncated to int is used.
        int notificationId = id != null ? id.hashCode() : (int) System.currentTimeMillis();

        NotificationBuilder builder = new NotificationBuilder(this, "mmx_radio_announcements");
        builder.title = NotificationBuilder.limitLength(getString(R.string.app_name));
        builder.text = NotificationBuilder.limitLength(body);

        ExpandedTextStyle style = new ExpandedTextStyle();
        style.text = NotificationBuilder.limitLength(body);
        builder.setStyle(style);

        builder.notification.icon = R.drawable.ic_notification;
        builder.contentIntent = pending;
        // Dismiss the notification when it is tapped.
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);

        // A SecurityException from posting is swallowed, so a revoked permission just drops the
        // announcement.
        try {
            new NotificationPoster(this).post("mmx_radio_announcements", notificationId, builder.build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Delegates to RadioPush.scheduleRegistration with this service as the context.
     */
    @Override
    public final void d() {
        RadioPush.scheduleRegistration(this);
    }
}
