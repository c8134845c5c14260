/*
 * Keeps this app's push-token subscription on a registration server in step with the user's push
 * preference and notification permission. setEnabled stores the preference in the radio_push
 * SharedPreferences and calls scheduleRegistration, which queues a PushTask on the single-thread
 * EXECUTOR; that task runs registerToken, which fetches or deletes the Firebase token and calls
 * postRegistration to subscribe or unsubscribe. The keys install, token, attempted and
 * last_registered carry state between runs.
 */
package app.radio;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.FirebaseMessaging;

import hu.dortetra.radio.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RadioPush {
    /**
     * 12 hours, 43,200,000 ms: an unchanged token is subscribed again once this long has passed
     * since last_registered.
     */
    public static final long REGISTER_INTERVAL_MS = TimeUnit.HOURS.toMillis(12);
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Registration tasks scheduled but not finished; raised in scheduleRegistration and lowered by
     * PushTask, both under the RadioPush.class monitor.
     */
    public static int pendingCount;

    /**
     * On API 33 and above the post-notifications permission must be granted; after that the answer
     * is NotificationSettings.areEnabled.
     */
    public static boolean canPostNotifications(Context context) {
        if (Build.VERSION.SDK_INT >= 33
                && permissions.PermissionUtils.checkPostNotifications(context) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return new notifications.NotificationSettings(context).areEnabled();
    }

    /**
     * Copies the registry values under AppRegistry.LOCK and reports whether any app instance
     * exists; with none, no registration is scheduled.
     */
    public static boolean hasFirebaseApp() {
        ArrayList<core.AppRegistry> apps;
        synchronized (core.AppRegistry.LOCK) {
            apps = new ArrayList<>(core.AppRegistry.INSTANCES.values());
        }
        return !apps.isEmpty();
    }

    /**
     * apply() updates the in-memory preferences at once, so the task scheduled at the end already
     * sees the new flag; scheduling happens both when enabling and when disabling.
     */
    public static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("radio_push", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("enabled", enabled)
                .apply();
        NotificationManager notificationManager;
        if (enabled) {
            createChannel(context);
        } else {
            notificationManager = (NotificationManager) context.getSystemService("notification");
            // Disabling removes posted notifications tagged mmx_radio_announcements; listing
            // active notifications needs API 23.
            if (notificationManager != null && Build.VERSION.SDK_INT >= 23) {
                for (StatusBarNotification statusBarNotification :
                        notificationManager.getActiveNotifications()) {
                    if ("mmx_radio_announcements".equals(statusBarNotification.getTag())) {
                        notificationManager.cancel(
                                "mmx_radio_announcements", statusBarNotification.getId());
                    }
                }
            }
        }
        scheduleRegistration(context);
    }

    public static void registerToken(Context context) throws IOException,
            InterruptedException,
            ExecutionException,
            TimeoutException,
            JSONException {
        boolean enabled;
        SharedPreferences sharedPreferences = context.getSharedPreferences("radio_push", Context.MODE_PRIVATE);
        messaging.MessagingState messagingState = FirebaseMessaging.k;
        FirebaseMessaging firebaseMessagingInstance;
        synchronized (FirebaseMessaging.class) {
            firebaseMessagingInstance =
                    FirebaseMessaging.getInstance(core.AppRegistry.getDefault());
        }
        enabled = false;
        if (context.getSharedPreferences("radio_push", Context.MODE_PRIVATE).getBoolean("enabled", false)
                && canPostNotifications(context)) {
            enabled = true;
        }
        if (firebaseMessagingInstance.e_2.b() != enabled) {
            firebaseMessagingInstance.g(enabled);
        }
        String installId = sharedPreferences.getString("install", "");
        String storedToken = sharedPreferences.getString("token", "");
        String attemptedToken = sharedPreferences.getString("attempted", "");
        if (enabled) {
            tasks.ResultSource tokenSource = new tasks.ResultSource();
            firebaseMessagingInstance.f.execute(new jobs.TokenTask(firebaseMessagingInstance, tokenSource, 0));
            // The token is fetched as TokenTask mode 0 on the instance's executor f, while this
            // thread blocks in CommonUtils.await with limit 12; failures propagate to PushTask.
            String token = (String) common.CommonUtils.await(tokenSource.task, 12L);
            // Checked again after the wait, since push may have been switched off or the
            // permission revoked meanwhile; then nothing is sent.
            if (context.getSharedPreferences("radio_push", Context.MODE_PRIVATE).getBoolean("enabled", false) && canPostNotifications(context)) {
                long now = System.currentTimeMillis();
                long elapsed = now - sharedPreferences.getLong("last_registered", 0L);
                // Subscribes when the token changed, an earlier attempt never finished (attempted
                // is set), the clock went backwards, or 12 hours passed; e.g. last_registered 13
                // hours ago gives elapsed 46,800,000 ≥ 43,200,000.
                if (!token.equals(storedToken) || !attemptedToken.isEmpty() || elapsed < 0 || elapsed >= REGISTER_INTERVAL_MS) {
                    if (installId.isEmpty()) {
                        installId = UUID.randomUUID().toString();
                    }
                    if (!attemptedToken.isEmpty() && !attemptedToken.equals(token)) {
                        postRegistration("unsubscribe", installId, attemptedToken);
                    }
                    // attempted is committed synchronously before the POST, so if postRegistration
                    // throws the key survives and the next run retries and knows which token to
                    // unsubscribe; if the commit fails nothing is sent.
                    if (sharedPreferences
                            .edit()
                            .putString("install", installId)
                            .putString("attempted", token)
                            .commit()) {
                        postRegistration("subscribe", installId, token);
                        // Only after a successful subscribe are token and last_registered saved
                        // and attempted removed.
                        sharedPreferences
                                .edit()
                                .putString("token", token)
                                .remove("attempted")
                                .putLong("last_registered", now)
                                .apply();
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        // When disabled, the attempted and stored tokens are each unsubscribed, the stored one
        // only if it differs so no token is sent twice; a throw here leaves the keys in place for
        // a later run.
        if (!attemptedToken.isEmpty()) {
            postRegistration("unsubscribe", installId, attemptedToken);
        }
        if (!storedToken.isEmpty() && !storedToken.equals(attemptedToken)) {
            postRegistration("unsubscribe", installId, storedToken);
        }
        // Keys are cleared and the token deleted only if one was stored; when e() is null,
        // CommonUtils.forResult(null) runs instead of TokenTask mode 1.
        if (!attemptedToken.isEmpty() || !storedToken.isEmpty()) {
            sharedPreferences
                    .edit()
                    .remove("token")
                    .remove("attempted")
                    .remove("last_registered")
                    .apply();
            if (firebaseMessagingInstance.e() == null) {
                common.CommonUtils.forResult(null);
            } else {
                tasks.ResultSource deleteSource = new tasks.ResultSource();
                ExecutorService deleteExecutor =
                        Executors.newSingleThreadExecutor(new threads.NamedThreadFactory("Firebase-Messaging-Network-Io"));
                deleteExecutor.execute(new jobs.TokenTask(firebaseMessagingInstance, deleteSource, 1));
                // The executor ends its thread once the delete has run.
                deleteExecutor.shutdown();
            }
        }
    }

    /**
     * At most two tasks are outstanding, one running and one queued; the queued one reads the
     * preferences when it starts, so a third request would add nothing and is dropped.
     */
    public static synchronized void scheduleRegistration(Context context) {
        if (!hasFirebaseApp() || pendingCount >= 2) {
            return;
        }
        // The application context is passed on so the queued task holds no shorter-lived context.
        Context applicationContext = context.getApplicationContext();
        pendingCount++;
        EXECUTOR.execute(new PushTask(applicationContext, 0));
    }

    /**
     * POSTs a JSON body of kind, action, install id, token, app version, device model and OS
     * release; any status other than 200 throws IOException, and the connection is disconnected in
     * every case.
     */
    public static void postRegistration(String action, String installId, String token)
            throws IOException, JSONException {
        byte[] bytes =
                new JSONObject()
                        .put("kind", "android")
                        .put("action", action)
                        .put("install_id", installId)
                        .put("token", token)
                        .put(
                                "app_ver", "2.1.52")
                        .put("device", Build.MODEL)
                        .put("os_ver", "Android " + Build.VERSION.RELEASE)
                        .toString()
                        .getBytes(StandardCharsets.UTF_8);
        HttpURLConnection httpURLConnection =
                (HttpURLConnection)
                        new URL("https://push.radio.example/radio-push-register.php")
                                .openConnection();
        try {
            // Redirects are not followed, connect and read each time out after 8000 ms, and the
            // body's UTF-8 byte length is fixed in advance for the Content-Length.
            httpURLConnection.setInstanceFollowRedirects(false);
            httpURLConnection.setConnectTimeout(8000);
            httpURLConnection.setReadTimeout(8000);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            httpURLConnection.setFixedLengthStreamingMode(bytes.length);
            httpURLConnection.setDoOutput(true);
            OutputStream outputStream = httpURLConnection.getOutputStream();
            // Closes the stream on a failed write, keeping any close error as suppressed, then
            // rethrows, as try-with-resources would.
            try {
                outputStream.write(bytes);
            } catch (Throwable th) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            outputStream.close();
            if (httpURLConnection.getResponseCode() != 200) {
                throw new IOException("Radio push registration failed");
            }
        } finally {
            httpURLConnection.disconnect();
        }
    }

    /**
     * Notification channels exist only from API 26, so older versions do nothing; the channel name
     * comes from R.string.channel_announcements.
     */
    public static void createChannel(Context context) {
        NotificationManager notificationManager;
        if (Build.VERSION.SDK_INT >= 26
                && (notificationManager = (NotificationManager) context.getSystemService("notification")) != null) {
            CompatApi.noOp();
            notificationManager.createNotificationChannel(
                    CompatApi.createNotificationChannel(context.getString(R.string.channel_announcements)));
        }
    }
}
