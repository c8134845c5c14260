/*
 * Checks MainActivity's side of the page bridge with a fresh AppDriver per test. Covered are the
 * loaded URL and the allowed origins, the scripts injected when the page reports ready, how page
 * messages map to service actions, and how status pushes are held while the screen is hidden. The
 * evidence is the scripts recorded in RecordingWebView.SCRIPTS and the driver's action list, so
 * tests clear or slice them to look at one step at a time.
 */
package hu.dortetra.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import webfeatures.ProviderBridge;
import webfeatures.ProviderHolder;

// The main screen, the page bridge and the status pushed to the page, driven through
// MainActivity's lifecycle, page messages on the recorded channel and the service's broadcasts.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainScreenTest {
    private static final String RADIO = "https://radio.nightwave.example";
    private static final String A = "hu.dortetra.radio.action.";
    /**
     * JUnit builds a new instance per test, so every test starts the server and clears the
     * recorded scripts before anything else.
     */
    private final AppDriver driver = new AppDriver(AppDriver.DATA);

    @After
    public void tearDown() {
        driver.close();
    }

    /**
     * Joins the scripts recorded from index from onward, so a test sees only what one step
     * injected.
     */
    private static String scriptsFrom(int from) {
        List<String> scripts = RecordingWebView.SCRIPTS;
        return String.join("\n", scripts.subList(from, scripts.size()));
    }

    /**
     * Recognises status pushes by the same proxy prefix that lastStatusScript uses.
     */
    private static long statusPushes() {
        return RecordingWebView.SCRIPTS.stream().filter(s -> s.startsWith("window.__MMX_NATIVE_PROXY_213__&&")).count();
    }

    private static String asset(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/main/assets", name)), StandardCharsets.UTF_8);
    }

    // Runs the app (the server fetches take real time) until the page's last status has text.
    private String statusOnceItHas(String text) {
        // String.valueOf turns a missing script into the text null, so the check is false before
        // the first push instead of throwing.
        driver.runUntil(20_000, () -> String.valueOf(driver.lastStatusScript()).contains(text));
        return driver.lastStatusScript();
    }

    private static String ready(String url) {
        return "{\"method\":\"radioUiReady\",\"arg\":" + JSONObject.quote(url) + "}";
    }

    @Test
    public void createdScreenBridgesThePageAndPushesTheServiceStatus() throws Exception {
        MainActivity activity = driver.start();
        // The start URL carries the native bridge flags and the app language. The channel and the
        // document-start script accept only the radio origin.
        assertEquals(RADIO + "/?android_native=1&native_bridge=92&flac16=1&app_lang=en-US", activity.webView.getUrl());
        ProviderBridge.Provider provider = ProviderHolder.INSTANCE.providers.get(activity.webView);
        assertArrayEquals(new String[] {RADIO}, provider.listeners.get("DorteTraNativeChannel").origins);
        Map.Entry<String, String[]> startScript = provider.scripts.entrySet().iterator().next();
        assertTrue(startScript.getKey().contains("send('radioUiReady',location.href)"));
        assertArrayEquals(new String[] {RADIO}, startScript.getValue());
        // Request code 4343 is the location prompt made at start, and START is the first action
        // the service receives.
        assertEquals(4343, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(A + "START", driver.actions.get(0));

        assertTrue(driver.pageReady());
        String injected = scriptsFrom(0);
        assertTrue(injected.contains("window.MMXRadioNativeText={\"radio_play\":\"Rádió indítása\""));
        assertTrue(injected.contains("window.__MMX_NATIVE_BRIDGE_213__=true"));
        for (String name : new String[] {"daily_history.js", "app_links.js", "youth_player.js"}) {
            assertTrue(name, injected.contains(asset(name)));
        }
        // The status depends on real fetch time, so the test waits until the artist from the
        // server data appears; no cast device is advertised yet.
        String status = statusOnceItHas("\"artist\":\"Éjféli Adás\"");
        assertTrue(status, status.contains("\"artist\":\"Éjféli Adás\"") && status.contains("\"castAvailable\":false"));

        driver.page("{\"method\":\"play\",\"arg\":192}");
        assertTrue(driver.actions.contains(A + "PLAY_192"));
        status = statusOnceItHas("\"playing\":true");
        assertTrue(status, status.contains("\"quality\":192") && status.contains("\"playing\":true"));
    }

    @Test
    public void pageMessagesReachServiceAndTasksWhileMalformedOnesAreDropped() {
        MainActivity activity = driver.start();
        // The location prompt is answered (cancelled) and the screen focused, so the push settings may ask.
        activity.onRequestPermissionsResult(4343, new String[0], new int[0]);
        driver.activity.windowFocusChanged(true);
        shadowOf(activity).clearNextStartedActivities();
        driver.actions.clear();
        // Quality 16 maps to PLAY_FLAC and a play without an argument to PLAY_128. Volume 250 is
        // clamped to 100 by the service.
        driver.page("{\"method\":\"play\",\"arg\":16}");
        driver.page("{\"method\":\"play\"}");
        driver.page("{\"method\":\"stop\"}");
        driver.page("{\"method\":\"setVolume\",\"arg\":250}");
        int clamped = driver.service.get().volume;
        driver.page("{\"method\":\"setVolume\",\"arg\":35}");
        driver.page("{\"method\":\"requestStatus\"}");
        // Each local start or stop also resets the cast state, whose listener asks for a refresh.
        driver.actions.removeIf(action -> action.equals(A + "FORCE_REFRESH"));
        assertEquals(Arrays.asList(A + "PLAY_FLAC", A + "PLAY_128", A + "STOP_PLAYBACK", A + "SET_VOLUME",
                A + "SET_VOLUME", A + "REQUEST_STATUS"), driver.actions);
        assertEquals(100, clamped);
        assertEquals(35, driver.service.get().volume);

        driver.actions.clear();
        // A message padded past 1024 characters, unbalanced JSON and an unknown method each send
        // no action.
        char[] padding = new char[1024];
        Arrays.fill(padding, ' ');
        driver.page("{\"method\":\"stop\"}" + new String(padding));
        driver.page("{\"method\":\"stop\"");
        driver.page("{\"method\":\"reboot\"}");
        assertTrue(driver.actions.isEmpty());

        // openFacebook and openCast each take the touch that came before them.
        driver.touch();
        driver.page("{\"method\":\"openFacebook\"}");
        assertEquals("https://www.facebook.com/exampleradio", shadowOf(activity).getNextStartedActivity().getDataString());
        driver.touch();
        // openCast consumes the touch, so the openFacebook message right after it opens nothing,
        // while openRadioPushSettings needs no touch and asks with request code 4344.
        driver.page("{\"method\":\"openCast\"}");
        driver.page("{\"method\":\"openFacebook\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        driver.page("{\"method\":\"openRadioPushSettings\"}");
        assertEquals(4344, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void onlyTheCurrentRadioPageBecomesReadyAndOnlyOnce() {
        MainActivity activity = driver.start();
        driver.run(500);
        assertNotNull(activity.pendingStatus);
        // Only the exact current URL counts as ready. One lacking the current query, or from
        // another origin, neither sets webReady nor injects any script.
        driver.page(ready(RADIO + "/?android_native=1"));
        driver.page(ready("https://evil.example/?android_native=1"));
        assertFalse(activity.webReady);
        assertTrue(RecordingWebView.SCRIPTS.isEmpty());

        driver.actions.clear();
        assertTrue(driver.pageReady());
        assertTrue(activity.webReady);
        String injected = scriptsFrom(0);
        // The texts are injected before the bridge flag, readiness asks the service for status
        // once, and a second ready message injects nothing more.
        assertTrue(injected.indexOf("window.MMXRadioNativeText=") < injected.indexOf("__MMX_NATIVE_BRIDGE_213__"));
        assertEquals(Arrays.asList(A + "REQUEST_STATUS"), driver.actions);
        int count = RecordingWebView.SCRIPTS.size();
        driver.pageReady();
        assertEquals(count, RecordingWebView.SCRIPTS.size());
    }

    @Test
    public void hiddenScreenHoldsStatusAndTheResumedOneCatchesUp() throws Exception {
        MainActivity activity = driver.start();
        driver.pageReady();
        driver.run(300);
        int from = RecordingWebView.SCRIPTS.size();
        // Pausing pauses WebView timers and hides the youth player. Status from the service then
        // goes to pendingStatus instead of the page.
        driver.activity.pause();
        assertTrue(RecordingWebView.timersPaused);
        assertTrue(scriptsFrom(from).contains("window.MMXYouthPlayer.setVisible(false)"));
        long pushed = statusPushes();
        driver.page("{\"method\":\"setVolume\",\"arg\":40}");
        driver.page("{\"method\":\"requestStatus\"}");
        driver.run(300);
        assertEquals(40, activity.pendingStatus.getInt("volume"));
        assertEquals(pushed, statusPushes());

        driver.actions.clear();
        from = RecordingWebView.SCRIPTS.size();
        // On resume the held status is pushed before the player is shown again, and a fresh status
        // is requested.
        driver.activity.resume();
        driver.run(100);
        assertFalse(RecordingWebView.timersPaused);
        String resumed = scriptsFrom(from);
        assertTrue(resumed, resumed.indexOf("\"volume\":40") >= 0
                && resumed.indexOf("\"volume\":40") < resumed.indexOf("window.MMXYouthPlayer.setVisible(true)"));
        assertTrue(driver.actions.contains(A + "REQUEST_STATUS"));

        // Stop and start, unlike pause and resume, tell the service UI_HIDDEN and UI_VISIBLE.
        driver.activity.pause().stop();
        driver.deliverServiceIntents();
        assertTrue(driver.actions.contains(A + "UI_HIDDEN"));
        driver.actions.clear();
        driver.activity.start().resume();
        driver.deliverServiceIntents();
        assertEquals(A + "UI_VISIBLE", driver.actions.get(0));
    }

    @Test
    public void locationIsNotAskedAgainAfterRecreation() {
        MainActivity first = driver.start();
        assertTrue(first.weatherPermissionPending);
        // The recreated activity requests no location permission but still reports the request as
        // pending, so the prompt is not shown twice.
        MainActivity second = driver.activity.recreate().get();
        driver.deliverServiceIntents();
        assertNotSame(first, second);
        assertNull(shadowOf(second).getLastRequestedPermission());
        assertTrue(second.weatherPermissionPending);
    }
}
