package hu.dortetra.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import server.RadioServer;
import webfeatures.ProviderHolder;

// Runs the app the way Android would: the local server up, INTERNAL_STATUS granted, the activity
// driven through its lifecycle, each service intent it sends delivered to NativeRadioService.
public final class AppDriver {
    public static final File DATA = new File("stubs/data");
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> activity;
    public ServiceController<NativeRadioService> service;
    public final java.util.List<String> actions = new java.util.ArrayList<>();
    private int startId;

    public AppDriver(File data) {
        RadioServer.start(data);
        RecordingWebView.SCRIPTS.clear();
        shadowOf(app).grantPermissions("hu.dortetra.radio.permission.INTERNAL_STATUS");
    }

    // Copies stubs/data into folder (empty), for a test that changes what the server answers.
    public static File copyData(File folder) throws java.io.IOException {
        java.nio.file.Path from = DATA.toPath();
        try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(from)) {
            for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) paths::iterator) {
                java.nio.file.Files.copy(path, folder.toPath().resolve(from.relativize(path).toString()),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return folder;
    }

    public MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        deliverServiceIntents();
        return activity.get();
    }

    public void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!NativeRadioService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            if (service == null) service = Robolectric.buildService(NativeRadioService.class, intent).create();
            actions.add(intent.getAction());
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    // Lets the main looper (and with it the app's clock) run for ms, with time for the app's
    // background threads to reach the local server.
    public void run(long ms) {
        for (long step = 0; step < ms; step += 100) {
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            deliverServiceIntents();
        }
    }

    public boolean page(String message) {
        boolean delivered = ProviderHolder.INSTANCE.postMessage(activity.get().webView, "DorteTraNativeChannel",
                "https://radio.nightwave.example", message);
        deliverServiceIntents();
        return delivered;
    }

    // What the document-start script sends once the radio page has loaded.
    public boolean pageReady() {
        return page("{\"method\":\"radioUiReady\",\"arg\":" + org.json.JSONObject.quote(activity.get().webView.getUrl()) + "}");
    }

    // A finger lifted from the page: what the app counts as a user gesture.
    public void touch() {
        long now = android.os.SystemClock.uptimeMillis();
        activity.get().webView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 1f, 1f, 0));
    }

    // Runs the app until done holds, for at most maxMs.
    public void runUntil(long maxMs, java.util.function.BooleanSupplier done) {
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 100) run(100);
    }

    // The status object of the last script that pushed status to the page.
    public org.json.JSONObject lastStatus() throws org.json.JSONException {
        String script = lastStatusScript();
        return new org.json.JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    public String lastStatusScript() {
        String found = null;
        for (String script : RecordingWebView.SCRIPTS) {
            if (script.startsWith("window.__MMX_NATIVE_PROXY_213__&&")) found = script;
        }
        return found;
    }

    public Notification playbackNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(434301);
    }

    public void close() {
        if (activity != null) activity.pause().stop().destroy();
        if (service != null) service.destroy();
    }
}
