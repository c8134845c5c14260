/*
 * Robolectric tests that start MainActivity through AppDriver and call its WebView client, chrome
 * client and back handling the way the WebView and the platform would. Every test first calls
 * start(), which clears the intents the screen launched on its own, so any intent seen later was
 * caused by the test. The request helper builds a WebResourceRequest with a chosen main-frame and
 * gesture flag, and blocked() passes it to the installed client's shouldOverrideUrlLoading. A true
 * result means the WebView must not load the URL itself. The tests also read the static SCRIPTS
 * list and the timersPaused flag of the RecordingWebView shadow.
 */
package hu.dortetra.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

// Navigation and page care through RadioWebViewClient, the chrome client and the back
// button, called as the WebView and Android call them.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class NavigationTest {
    /**
     * The app's own origin. Main-frame URLs under it stay in the WebView, and both fallback loads
     * use it as their base URL.
     */
    private static final String RADIO = "https://radio.nightwave.example/";
    /**
     * An outbound link. It is used both as a blocked navigation and as the data of the
     * openFacebook intents.
     */
    private static final String FACEBOOK = "https://www.facebook.com/exampleradio";
    /**
     * JUnit creates a new test instance for each test, so each test gets its own driver on the
     * bundled AppDriver.DATA.
     */
    private final AppDriver driver = new AppDriver(AppDriver.DATA);
    private MainActivity activity;

    /**
     * Runs after every test, whether it passed or failed, so each driver is closed.
     */
    @After
    public void tearDown() {
        driver.close();
    }

    /**
     * Only the URL, the main-frame flag and the gesture flag vary. The method is always GET,
     * isRedirect is always false and there are no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A DNS failure as the WebView reports it. The same object serves as the sub-frame error that
     * must be ignored and as the main-frame error that must show the fallback.
     */
    private static final WebResourceError LOOKUP_FAILED = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    /**
     * A renderer that crashed. The client must return true from onRenderProcessGone, because the
     * WebView ends the app process when the client returns false.
     */
    private static final RenderProcessGoneDetail CRASH = new RenderProcessGoneDetail() {
        public boolean didCrash() { return true; }
        public int rendererPriorityAtExit() { return WebView.RENDERER_PRIORITY_BOUND; }
    };

    // The screen as started, without the location prompt it opened.
    private void start() {
        activity = driver.start();
        // After this, getNextStartedActivity returns only intents the test caused, and a null
        // result proves that nothing was launched.
        shadowOf(activity).clearNextStartedActivities();
    }

    private WebViewClient client() {
        // The client is read from the current activity.webView on each call. A renderer crash
        // replaces that view, and code that keeps an older client reference still reaches the old
        // view's client.
        return shadowOf(activity.webView).getWebViewClient();
    }

    private boolean blocked(String url, boolean mainFrame, boolean gesture) {
        // Returns true when the client took over the URL, either by dropping it or by handing it
        // to another app.
        return client().shouldOverrideUrlLoading(activity.webView, request(url, mainFrame, gesture));
    }

    private long statusPushes() {
        // Counts evaluated scripts that begin with the guarded native proxy prefix. A higher count
        // after a callback shows that the status was pushed again.
        return RecordingWebView.SCRIPTS.stream().filter(s -> s.startsWith("window.__MMX_NATIVE_PROXY_213__&&")).count();
    }

    @Test
    public void radioStaysInAppLinksGoOutAndThePageRecoversFromFailures() {
        start();
        driver.pageReady();
        // A same-origin path opened with a gesture loads inside the WebView.
        assertFalse(blocked(RADIO + "archive?day=1", true, true));
        // A foreign main-frame link opened with a gesture is taken from the WebView and sent out
        // as a BROWSABLE ACTION_VIEW intent with the URL unchanged.
        assertTrue(blocked(FACEBOOK, true, true));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(FACEBOOK, out.getDataString());

        WebViewClient client = client();
        // A new page start clears webReady, so the page counts as not ready until it finishes.
        client.onPageStarted(activity.webView, RADIO, null);
        assertFalse(activity.webReady);
        // A 503 on the main frame replaces the page with a built-in fallback that has RADIO as its
        // base. The fallback HTML must contain a CSP, the play toggle, the daily-history script
        // and the player style.
        client.onReceivedHttpError(activity.webView, request(RADIO, true, false),
                new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
        ShadowWebView.LoadDataWithBaseURL fallback = shadowOf(activity.webView).getLastLoadDataWithBaseURL();
        assertEquals(RADIO, fallback.baseUrl);
        assertTrue(fallback.data.contains("Content-Security-Policy") && fallback.data.contains("id=\"playToggleBtn\"")
                && fallback.data.contains("window.MMXDailyHistory") && fallback.data.contains("mmx-player-style"));
        // The push count and the script list size are recorded before onPageFinished, so the
        // checks below see only what that call evaluated.
        long pushed = statusPushes();
        int from = RecordingWebView.SCRIPTS.size();
        // Finishing sets webReady, injects the programme_now_android.js asset text and pushes the
        // status again.
        client.onPageFinished(activity.webView, RADIO);
        assertTrue(activity.webReady);
        assertTrue(RecordingWebView.SCRIPTS.subList(from, RecordingWebView.SCRIPTS.size()).contains(
                activity.readAssetText("programme_now_android.js")));
        assertTrue(statusPushes() > pushed);

        // Back asks the page first. A "false" answer then moves the task to the background.
        activity.onBackPressed();
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // The old view is kept so the test can check that it was destroyed and replaced. The new
        // view reloads the fallback, and its timers run because the screen is in the foreground.
        WebView crashed = activity.webView;
        assertTrue(client.onRenderProcessGone(crashed, CRASH));
        assertNotSame(crashed, activity.webView);
        assertTrue(shadowOf(crashed).wasDestroyCalled());
        assertEquals(RADIO, shadowOf(activity.webView).getLastLoadDataWithBaseURL().baseUrl);
        assertFalse(RecordingWebView.timersPaused);
        // The rebuilt view can become ready again, and webReady follows it.
        assertTrue(driver.pageReady());
        assertTrue(activity.webReady);
    }

    @Test
    public void subFramesLoadOnlyTheWhitelistedVideoEmbed() {
        start();
        String embed = "https://videolive.nightwave.example/";
        // Allowed sub-frames are the embed root or index.php, with radio_embed=1 first and
        // optionally followed by embed_lang, radio_month and radio_day in their full forms, plus
        // any path under RADIO.
        for (String allowed : new String[] {embed + "?radio_embed=1", embed + "index.php?radio_embed=1",
                embed + "?embed_lang=hu&radio_embed=1&radio_month=2024-05&radio_day=2024-05-17", RADIO + "widget"}) {
            assertFalse(allowed, blocked(allowed, false, false));
        }
        // The refused cases are: a wrong or missing radio_embed, a duplicate key, an unknown key,
        // a trailing ampersand, another language, a short month or day, a key without a value,
        // another path, a fragment, http, an explicit port, user info and another host.
        for (String refused : new String[] {embed + "?radio_embed=0", embed + "?embed_lang=hu",
                embed + "?radio_embed=1&radio_embed=1", embed + "?radio_embed=1&autoplay=1", embed + "?radio_embed=1&",
                embed + "?radio_embed=1&embed_lang=ru", embed + "?radio_embed=1&radio_month=2024-5",
                embed + "?radio_embed=1&radio_day=2024-05", embed + "?radio_embed", embed, embed + "live?radio_embed=1",
                embed + "?radio_embed=1#t", "http://videolive.nightwave.example/?radio_embed=1",
                "https://videolive.nightwave.example:8443/?radio_embed=1", "https://u@videolive.nightwave.example/?radio_embed=1",
                "https://evil.example/?radio_embed=1"}) {
            // The gesture flag is true here, which shows that a touch does not unlock sub-frames.
            // The empty-intent check at the end shows that refused sub-frames launch nothing.
            assertTrue(refused, blocked(refused, false, true));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linksOpenOutsideOnlyAfterAGestureAndFacebookOncePerTouch() {
        start();
        ShadowActivity screen = shadowOf(activity);
        // Without a gesture even a known outbound link is dropped and no intent is started.
        assertTrue(blocked(FACEBOOK, true, false));
        // Script URLs and URLs that carry user info are refused even with a gesture, and they
        // launch nothing either.
        for (String refused : new String[] {"javascript:alert(1)", "https://u@evil.example/"}) {
            assertTrue(refused, blocked(refused, true, true));
        }
        assertNull(screen.getNextStartedActivity());
        // Mail and phone links leave the app with their data string unchanged.
        for (String link : new String[] {"mailto:studio@radio.example", "tel:+3612345678"}) {
            assertTrue(blocked(link, true, true));
            assertEquals(link, screen.getNextStartedActivity().getDataString());
        }
        // The request-less callback takes a touch within the last second as the gesture.
        driver.touch();
        // The navigation comes 500 ms after the touch, inside the one-second window, so the link
        // opens.
        driver.run(500);
        assertTrue(client().shouldOverrideUrlLoading(activity.webView, "https://example.org/a"));
        assertEquals("https://example.org/a", screen.getNextStartedActivity().getDataString());
        driver.touch();
        // The navigation comes 1200 ms after the touch, outside the window, so the link is dropped
        // and nothing starts.
        driver.run(1200);
        assertTrue(client().shouldOverrideUrlLoading(activity.webView, "https://example.org/b"));
        assertNull(screen.getNextStartedActivity());

        // Facebook: the app packages first, then any browser; a touch serves once, and only for 1.5 s.
        shadowOf(driver.app).checkActivities(true);
        // Only the lite app package resolves the package-targeted copy, and only the browser
        // resolves the untargeted link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK)).addCategory(Intent.CATEGORY_BROWSABLE);
        shadowOf(driver.app.getPackageManager()).addResolveInfoForIntent(new Intent(link).setPackage("com.facebook.lite"),
                handler("com.facebook.lite"));
        shadowOf(driver.app.getPackageManager()).addResolveInfoForIntent(link, handler("org.browser"));
        driver.touch();
        // Both messages follow one touch. The first opens the lite app by package and the second
        // starts nothing, so each touch serves once.
        driver.page("{\"method\":\"openFacebook\"}");
        driver.page("{\"method\":\"openFacebook\"}");
        assertEquals("com.facebook.lite", screen.getNextStartedActivity().getPackage());
        assertNull(screen.getNextStartedActivity());
        // With the app handler removed, a message 1000 ms after a touch falls back to an
        // untargeted browser intent.
        shadowOf(driver.app.getPackageManager()).removeResolveInfosForIntent(new Intent(link).setPackage("com.facebook.lite"),
                "com.facebook.lite");
        driver.touch();
        driver.run(1000);
        driver.page("{\"method\":\"openFacebook\"}");
        Intent browser = screen.getNextStartedActivity();
        assertNull(browser.getPackage());
        assertEquals(FACEBOOK, browser.getDataString());
        driver.touch();
        // At 1700 ms the touch is older than the 1.5 s limit, so the message starts nothing.
        driver.run(1700);
        driver.page("{\"method\":\"openFacebook\"}");
        assertNull(screen.getNextStartedActivity());
    }

    /**
     * Builds a minimal ResolveInfo. The activity name is the package name followed by ".Main".
     */
    private static ResolveInfo handler(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    @Test
    public void backLetsThePageDecideThenLeavesForeignHistoryThenMovesTheTaskBack() {
        start();
        ShadowWebView view = shadowOf(activity.webView);
        ShadowActivity screen = shadowOf(activity);
        // The history goes own page, own archive, then a foreign page that is current.
        view.pushEntryToHistory(RADIO);
        view.pushEntryToHistory(RADIO + "archive");
        view.pushEntryToHistory(FACEBOOK);
        // Back evaluates a script that calls window.mmxHandleBack. A "true" answer means the page
        // handled back, so the native side does not go back.
        activity.onBackPressed();
        assertTrue(view.getLastEvaluatedJavascript().contains("window.mmxHandleBack()===true"));
        view.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, view.getGoBackInvocations());

        // A "null" answer is not "true", so the native side steps back off the foreign entry onto
        // the archive and keeps the task in front.
        activity.onBackPressed();
        view.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(1, view.getGoBackInvocations());
        assertEquals(RADIO + "archive", activity.webView.getUrl());
        assertFalse(screen.isTaskMovedToBack());

        // An answer arriving while the screen is hidden is dropped.
        activity.onBackPressed();
        ValueCallback<String> late = view.getLastEvaluatedJavascriptCallback();
        // The answer arrives while the activity is paused and is ignored: the task stays in front.
        driver.activity.pause();
        late.onReceiveValue("false");
        assertFalse(screen.isTaskMovedToBack());
        driver.activity.resume();

        // On the archive entry, a "false" answer causes no further goBack. The task moves to the
        // background and the activity keeps running.
        activity.onBackPressed();
        view.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, view.getGoBackInvocations());
        assertTrue(screen.isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void geolocationIsGrantedOnlyToTheRadioOriginWhileLocationIsHeld() {
        start();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // Records each answer as "origin allow retain" in call order. Retain is false in all four
        // expected answers.
        android.webkit.GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        // The first prompt comes before the location permission is granted, so it is denied.
        chrome.onGeolocationPermissionsShowPrompt(RADIO, callback);
        shadowOf(driver.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt(RADIO, callback);
        // With the permission held, a sibling host and the http form of the radio host are still
        // denied.
        chrome.onGeolocationPermissionsShowPrompt("https://videolive.nightwave.example/", callback);
        chrome.onGeolocationPermissionsShowPrompt("http://radio.nightwave.example/", callback);
        assertEquals(Arrays.asList(RADIO + " false false", RADIO + " true false",
                "https://videolive.nightwave.example/ false false", "http://radio.nightwave.example/ false false"), answers);
    }

    @Test
    public void onlyMainFrameFailuresShowTheFallbackOnceAndCrashesFollowTheForeground() {
        start();
        WebViewClient client = client();
        WebView view = activity.webView;
        // Sub-frame failures, whether a DNS error on a script or a 404 on an image, load no
        // fallback.
        client.onReceivedError(view, request(RADIO + "app.js", false, false), LOOKUP_FAILED);
        client.onReceivedHttpError(view, request(RADIO + "cover.jpg", false, false),
                new WebResourceResponse("image/jpeg", null, 404, "Not Found", null, null));
        assertNull(shadowOf(view).getLastLoadDataWithBaseURL());
        client.onReceivedError(view, request(RADIO, true, false), LOOKUP_FAILED);
        ShadowWebView.LoadDataWithBaseURL fallback = shadowOf(view).getLastLoadDataWithBaseURL();
        assertNotNull(fallback);
        // The request-less error callback for the same page loads nothing new: the last load is
        // the same object as before.
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "down", RADIO);
        assertSame(fallback, shadowOf(view).getLastLoadDataWithBaseURL());

        // A crash while paused rebuilds the view and loads the fallback, but the new view's timers
        // are paused because the screen is hidden.
        driver.activity.pause();
        assertTrue(client.onRenderProcessGone(view, CRASH));
        WebView rebuilt = activity.webView;
        assertNotSame(view, rebuilt);
        assertTrue(RecordingWebView.timersPaused);
        assertNotNull(shadowOf(rebuilt).getLastLoadDataWithBaseURL());
        // A second report about the old, replaced view still returns true. It leaves the current
        // view in place and does not destroy it.
        assertTrue(client.onRenderProcessGone(view, CRASH));
        assertSame(rebuilt, activity.webView);
        assertFalse(shadowOf(rebuilt).wasDestroyCalled());
        driver.activity.resume();
    }
}
