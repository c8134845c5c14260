/*
 * Runs one MainActivity action per instance, chosen by taskId, so the same Runnable type is posted
 * to the UI thread, a Handler or the background executor. The update check is a chain. Case 2
 * throttles and marks a check as running, then hands case 4 to backgroundExecutor for the HTTP
 * fetch. Case 4 posts either UpdateResultTask or, on any failure, case 5 back to the UI thread,
 * which clears the running flag and may schedule a delayed retry. The check state lives in
 * activity.resumeState, and cases 7 and 8 read activity.lastTouchUpAt, which TouchTimeListener
 * sets, so they act only right after a tap.
 */
package app.radio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import hu.dortetra.radio.MainActivity;
import hu.dortetra.radio.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import permissions.PermissionUtils;
import tasks.UpdateResultTask;
import kotlin.jvm.internal.Intrinsics;

// Runs one of several MainActivity actions, selected by taskId.
public final class ActivityTask implements Runnable {
    /**
     * Selects the branch in run: 0 through 9 each have their own case, and any other value takes
     * the default branch.
     */
    public final int taskId;
    /**
     * Activity whose state the branches read and change; no branch checks it for null.
     */
    public final MainActivity activity;

    public ActivityTask(MainActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    /**
     * The thread depends on the caller: case 4 does blocking network I/O and is handed to
     * backgroundExecutor by case 2, while case 4 posts its follow-ups back with runOnUiThread.
     */
    @Override
    public final void run() {
        switch (taskId) {
            case 0:
                {
                        // Bails out when the activity is gone or there is no cast controller or
                        // pending status, which also keeps the copy below from dereferencing null.
                        if (activity.destroyed || activity.castController == null || activity.pendingStatus == null) return;
                        try {
                            // Work on a copy of the pending status.
                            JSONObject copy = new JSONObject(activity.pendingStatus.toString());
                            // The controller adds its state to the copy, so activity.pendingStatus
                            // itself is not changed here; the merged copy then goes to
                            // pushProxyStatus.
                            activity.castController.appendState(copy);
                            activity.pushProxyStatus(copy);
                            // The service is asked to refresh only while the activity is in the
                            // foreground; any exception from parsing or the calls above is
                            // swallowed and ends this run.
                            if (activity.foreground) activity.sendServiceAction("hu.dortetra.radio.action.FORCE_REFRESH");
                        } catch (Exception ignored) {
                        }
                        return;
                }

            case 1:
                {
                        // Tells the playback service to stop local playback ahead of casting;
                        // unlike the other cases there is no destroyed check.
                        activity.sendServiceAction("hu.dortetra.radio.action.STOP_LOCAL_FOR_CAST");
                        return;
                }

            case 2:
                {
                    // A shut-down executor would reject case 4, so the check is skipped rather
                    // than marked as running.
                    if (activity.destroyed || activity.backgroundExecutor.isShutdown()) return;

                    SessionMetrics state = activity.resumeState;

                    long now = SystemClock.elapsedRealtime();

                    // Checks run only in the foreground, not after the download was chosen, and not
                    // while one is already in flight.
                    if (!state.inForeground || state.downloadOpened || state.checkRunning) return;
                    // At most one update check per minute.
                    if (state.lastCheckMs >= 0 && now >= state.lastCheckMs && now - state.lastCheckMs < 60000L) return;

                    // lastCheckMs holds the elapsedRealtime of the last check start, and -1 means
                    // none. Example: a check at 100000 blocks another until 160000.
                    state.checkRunning = true;
                    // Clearing refreshDue marks any pending refresh as taken by this check.
                    state.refreshDue = false;
                    state.lastCheckMs = now;

                    try {
                        // Case 4 does the fetch off the UI thread; if execute throws, the flag and
                        // timestamp are reset so the next call can start a check at once instead
                        // of waiting out the one-minute throttle.
                        activity.backgroundExecutor.execute(new ActivityTask(activity, 4));
                    } catch (Throwable ignored) {
                        state.checkRunning = false;
                        state.lastCheckMs = -1L;
                    }

                    return;
                }

            case 3:
                {
                    // Without a WebView there is nothing to load the page into.
                    if (activity.webView == null) return;

                    String template = activity.readAssetText("radio_ui.html");

                    // String.replace substitutes every occurrence: the two scripts go before each
                    // closing body tag, and the stylesheet plus the locale and bridge scripts go
                    // before each closing head tag. replaceFirst then puts the
                    // Content-Security-Policy meta right after the first opening head tag, matched
                    // case-insensitively with any attributes, and $0 keeps that tag. The meta
                    // therefore comes before the injected style and scripts. It allows only inline
                    // scripts, inline or https styles, https or data images and fonts, and https
                    // connections.
                    String html = template
                            .replace("</body>", "<script>" + activity.readAssetText("daily_history.js") + "</script><script>" + activity.readAssetText("app_links.js") + "</script></body>")
                            .replace("</head>", "<style id=\"mmx-player-style\">" + activity.readAssetText("player.css") + "</style><script>" + activity.buildLocaleScript() + activity.buildNativeBridgeScript() + "</script></head>")
                            .replaceFirst("(?i)<head[^>]*>", "$0<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline' https:; img-src https: data:; font-src https: data:; connect-src https:; frame-src 'none'; child-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'\">");

                    // Base URL and history URL are the same fixed https origin, so relative
                    // references resolve against it and the page loads as coming from that origin.
                    activity.webView.loadDataWithBaseURL("https://radio.nightwave.example/", html, "text/html", "UTF-8", "https://radio.nightwave.example/");

                    return;
                }

            case 4:
                {
                    // Declared outside the try so both the success path and the failure path can
                    // disconnect it.
                    HttpURLConnection connection = null;

                    try {
                        // The current-time query value makes each request URL unique, which
                        // together with setUseCaches(false) and the no-cache headers keeps caches
                        // from answering.
                        URL url = new URL("https://radio.example/android/update.json?t=" + System.currentTimeMillis());
                        connection = (HttpURLConnection) url.openConnection();
                        // 3.5 s each for connecting and reading bounds how long the background
                        // thread can block.
                        connection.setConnectTimeout(3500);
                        connection.setReadTimeout(3500);
                        connection.setInstanceFollowRedirects(true);
                        connection.setUseCaches(false);
                        connection.setRequestProperty("Accept", "application/json");
                        connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
                        connection.setRequestProperty("Pragma", "no-cache");
                        connection.setRequestProperty("User-Agent", "ExampleRadioAndroid/2.1.52 updater");

                        int status = connection.getResponseCode();
                        // Any status outside 200 to 299 becomes an exception, so it takes the same
                        // failure path as network and parse errors.
                        if (status < 200 || status >= 300) {
                            throw new IllegalStateException("HTTP " + status);
                        }

                        String body = MainActivity.readUpdateResponse(connection.getInputStream());
                        JSONObject update = new JSONObject(body);
                        // Missing fields fall back to defaults: latestVersionCode 0, an empty
                        // name, a false force flag and the built-in download link.
                        long latest = update.optLong("latestVersionCode", 0);
                        String name = update.optString("latestVersionName", "");
                        String apk = update.optString("apkUrl", "https://radio.example/android/app-download.apk");
                        // An apkUrl that isRadioUrl rejects is replaced by the default; trimming
                        // happens after the check, so the check sees the untrimmed value.
                        if (!MainActivity.isRadioUrl(apk)) apk = "https://radio.example/android/app-download.apk";
                        apk = apk.trim();
                        String notes = MainActivity.getNotes(update, activity.currentLocaleTag());
                        boolean required = update.optBoolean("force", false);
                        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                        // Before API 28 only the int versionCode exists, which is widened to long
                        // here.
                        long installed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                        // Example: latestVersionCode 253 against installed 252 builds an
                        // UpdateInfo. A missing latestVersionCode reads as 0 and builds none for
                        // any installed code of 0 or more.
                        UpdateInfo result = null;
                        // result stays null when nothing newer exists, and UpdateResultTask receives it
                        // either way.
                        if (latest > installed) result = new UpdateInfo(latest, name, notes, apk, required);

                        // The connection is disconnected only after this post returns, on the line
                        // after the try.
                        activity.runOnUiThread(new UpdateResultTask(activity, result, 3));
                    } catch (Throwable ignored) {
                        try {
                            // Any failure, from building the URL through JSON parsing, posts case
                            // 5 to the UI thread; the finally disconnects even if posting throws.
                            activity.runOnUiThread(new ActivityTask(activity, 5));
                        } finally {
                            if (connection != null) connection.disconnect();
                        }
                        return;
                    }

                    connection.disconnect();
                    return;
                }

            case 5:
                {
                    // With lastCheckMs at -1 the throttle in case 2 no longer applies, so the next
                    // run of case 2 starts a check at once instead of waiting a minute after the
                    // failed attempt.
                    SessionMetrics state = activity.resumeState;
                    state.checkRunning = false;
                    state.lastCheckMs = -1L;

                    // No retry is scheduled once the activity is destroyed or in the background,
                    // though the flags above are reset either way.
                    if (!activity.destroyed && activity.foreground) {
                        int attempts = activity.updateRetries;
                        // updateRetries caps retries at two, 2500 ms then 7000 ms after the
                        // failures. It is not reset here.
                        if (attempts < 2) {
                            // Retry the failed update check with a growing delay.
                            long delay = (activity.updateRetries = attempts + 1) == 1 ? 2500L : 7000L;
                            Handler handler = activity.mainHandler;
                            ActivityTask retry = activity.delayedRefresh;
                            // Removing first keeps at most one pending retry of delayedRefresh on
                            // the handler.
                            handler.removeCallbacks(retry);
                            handler.postDelayed(retry, delay);
                        }
                    }

                    return;
                }

            case 6:
                {
                    // When canShowDialog is false the whole action does nothing.
                    if (!activity.canShowDialog()) return;

                    boolean granted = RadioPush.canPostNotifications(activity);
                    if (granted) {
                        // With notification posting possible the action is a toggle: the stored
                        // enabled flag in the radio_push preferences, read as false when absent,
                        // is inverted and applied, and then pushRadioPushStatus runs.
                        RadioPush.setEnabled(activity, !activity.getSharedPreferences("radio_push", Context.MODE_PRIVATE).getBoolean("enabled", false));
                        activity.pushRadioPushStatus();
                        return;
                    }

                    // From Android 13, posting needs the POST_NOTIFICATIONS runtime grant, so
                    // without it a permission request is made instead of the toggle. On older
                    // versions, or with the grant present but posting still impossible, a toast
                    // reports that push is unavailable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && PermissionUtils.checkPostNotifications(activity) != PackageManager.PERMISSION_GRANTED) {
                        activity.requestNotificationPermission();
                        return;
                    }

                    Toast.makeText(activity, R.string.radio_push_unavailable, Toast.LENGTH_SHORT).show();

                    return;
                }

            case 7:
                {
                    long sinceTouch = SystemClock.elapsedRealtime() - activity.lastTouchUpAt;
                    // Acts only within 1500 ms after the last recorded touch-up, and a negative
                    // difference is rejected as well. Example: a tap at 50000 allows this until
                    // 51500.
                    if (sinceTouch < 0L || sinceTouch > 1500L) return;
                    // Moving lastTouchUpAt far into the past uses up the tap: any later difference
                    // is at least 10000, so a second call in the same window returns early.
                    activity.lastTouchUpAt = -10000L;

                    final String[] packages = new String[]{"com.facebook.katana", "com.facebook.lite"};
                    String webUrl = "https://www.facebook.com/exampleradio";

                    // The listed app packages are tried in order with the same web URL.
                    // startActivity throws a RuntimeException such as ActivityNotFoundException
                    // when a package is missing or can't handle the URL, and the loop then moves
                    // to the next one.
                    for (String pack : packages) {
                        try {
                            Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                            app.setPackage(pack);
                            app.addCategory(Intent.CATEGORY_BROWSABLE);
                            activity.startActivity(app);
                            return;
                        } catch (RuntimeException ignored) {
                        }
                    }

                    // If no listed app opened the URL, any browsable handler may take it, and a
                    // failure there is ignored.
                    try {
                        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                        browser.addCategory(Intent.CATEGORY_BROWSABLE);
                        activity.startActivity(browser);
                    } catch (RuntimeException ignored) {
                    }

                    return;
                }

            case 8:
                {
                    long sinceTouch = SystemClock.elapsedRealtime() - activity.lastTouchUpAt;
                    // Same 1500 ms tap window as case 7, but the tap is used up only once a cast
                    // controller exists.
                    if (sinceTouch < 0L || sinceTouch > 1500L) return;
                    CastController cast = activity.castController;
                    if (cast == null) return;
                    activity.lastTouchUpAt = -10000L;
                    // The cast button is shown only when it exists and cast is available;
                    // otherwise the tap is used up with no effect.
                    if (cast.castButton != null && cast.isCastAvailable()) {
                        // startPending is set before show() and cleared again if show() throws.
                        cast.startPending = true;
                        cast.sessionRequestId = CastController.requestCounter;
                        try {
                            cast.castButton.show();
                        } catch (RuntimeException ignored) {
                            cast.startPending = false;
                        }
                    }

                    return;
                }

            case 9:
                {
                    // Makes the system recreate the options menu before it is next shown.
                    activity.invalidateOptionsMenu();
                    return;
                }

            default:
                {
                    // Only an IllegalStateException or NullPointerException whose message equals
                    // the given text exactly is swallowed. The same types with any other message,
                    // and all other exceptions, propagate. areEqual also handles a null message,
                    // which never matches.
                    try {
                        androidx.activity.m_2.f(activity);
                    } catch (IllegalStateException error) {
                        if (!Intrinsics.areEqual(error.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                            throw error;
                        }
                    } catch (NullPointerException error) {
                        if (!Intrinsics.areEqual(error.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                            throw error;
                        }
                    }

                    return;
                }

        }
    }
}
