/*
 * Tests the update check that MainActivity runs shortly after a start or a warm resume, against
 * update.json in a per-test copy of the app's data. Each test writes the JSON it wants served,
 * then moves the clock with advance and leaveFor so that checks, retries and their results land in
 * device order. Assertions go through the latest alert dialog and the count of shown dialogs.
 * Covered are the dialog's text and download link, the language fallback for notes, retry timing
 * and the size limit, the conditions that hold a dialog back, one dialog per version, and a
 * mandatory update.
 */
package hu.dortetra.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

// A warm resume fetches update.json from the local server; a newer version code shows the
// update dialog, whose download button opens the APK link outside the app.
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppDriver driver;
    private File update;

    @Before
    public void setUp() throws IOException {
        // Copying the data lets each test rewrite update.json without touching the shared
        // AppDriver.DATA.
        File data = AppDriver.copyData(folder.newFolder());
        update = new File(data, "radio.example/android/update.json");
        // With the file gone, a check fails until serve writes one; aFailedCheck relies on this
        // for its first, HTTP-error failure.
        update.delete();
        driver = new AppDriver(data);
    }

    @After
    public void tearDown() {
        driver.close();
    }

    /**
     * Overwrites the served file, so later requests get the new body.
     */
    private void serve(String json) throws IOException {
        Files.write(update.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * more must start with a comma: version(45, "") gives {"latestVersionCode":45}.
     */
    private static String version(long code, String more) {
        return "{\"latestVersionCode\":" + code + more + "}";
    }

    // The app starts with location already granted (no prompt up) and its window focused.
    private MainActivity start() {
        // Granting location up front keeps the permission request away; noDialog shows that the
        // request (code 4343) holds back the dialog.
        shadowOf(driver.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = driver.start();
        driver.activity.windowFocusChanged(true);
        return activity;
    }

    // Moves the app's clock on by ms in 100 ms steps; after each step the update check in flight
    // finishes and reports, so its result lands when it would on a device.
    private void advance(long ms) throws Exception {
        // Whole 100 ms steps, so advance(700) runs 7 steps and advance(50) still moves a full 100
        // ms.
        for (long step = 0; step < ms; step += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The 10 s bound turns a hung check into a TimeoutException and a failed test instead
            // of a stalled run.
            driver.activity.get().backgroundExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
    }

    // The user leaves the app for ms and comes back; the window gets focus back unless something
    // else holds it. The check of a warm resume is due 700 ms later.
    private void leaveFor(long ms, boolean focused) throws Exception {
        // Focus is dropped before pause and stop, so leaving looks to the activity as it does on a
        // device.
        driver.activity.windowFocusChanged(false).pause().stop();
        // The length decides whether the return counts as a warm resume: 1000 ms does not, 61,000
        // ms does.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        driver.activity.restart().resume();
        if (focused) driver.activity.windowFocusChanged(true);
        advance(700);
    }

    /**
     * Counts every dialog shown during the test, dismissed ones included, so the count only grows;
     * that is why "version 46 was shown once" expects 2.
     */
    private static int shown() {
        return ShadowDialog.getShownDialogs().size();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling afterwards runs the work the click posts, such as starting an activity, before the
     * caller asserts.
     */
    private static void click(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void resumeShowsTheUpdateDialogAndDownloadOpensTheApkInAnotherApp() throws Exception {
        String apk = "https://radio.nightwave.example/android/radio-2.2.0.apk";
        serve(version(45, ",\"latestVersionName\":\"2.2.0\",\"apkUrl\":\"" + apk
                + "\",\"notesByLanguage\":{\"hu\":\"Javítások.\",\"en\":\"Fixes.\"}"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        shadowOf(driver.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(apk)).addCategory(Intent.CATEGORY_BROWSABLE), browser);
        MainActivity activity = start();
        // The check also runs 700 ms after a cold start, not only after a warm resume.
        advance(700);

        assertTrue(dialog().isShowing());
        assertEquals("Frissítés érhető el", shadowOf(dialog()).getTitle().toString());
        // Under the default en-US locale the notes come from the "en" entry.
        assertEquals("Elérhető az új verzió: 2.2.0\n\nFixes.", message());
        assertEquals("Később", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(shadowOf(dialog()).isCancelable());
        click(AlertDialog.BUTTON_POSITIVE);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("org.example.browser", "org.example.browser.Browser"), opened.getComponent());
        assertEquals(apk, opened.getDataString());
    }

    @Test
    @Config(qualifiers = "hu-rHU")
    public void notesFollowTheUiTagThenLanguageThenEnglishThenPlainNotes() throws Exception {
        serve(version(45, ",\"latestVersionName\":\"2.2.0\",\"notesByLanguage\":{\"hu\":\"Javítások.\",\"en\":\"Fixes.\"}"));
        start();
        advance(700);
        // With hu-rHU the "hu" notes win over "en".
        assertEquals("Elérhető az új verzió: 2.2.0\n\nJavítások.", message());

        // Traces getNotes: the exact tag "hu-HU" gives HH; a blank exact entry falls back to the
        // language "hu", giving H; "de-DE" has no match, giving "en"; a non-string "en" (5) falls
        // back to the plain notes N; and non-string plain notes with no map give "".
        JSONObject update = new JSONObject("{\"notes\":\"N\",\"notesByLanguage\":{\"hu-HU\":\"HH\",\"hu\":\"H\",\"en\":\"E\"}}");
        JSONObject byLanguage = update.getJSONObject("notesByLanguage");
        assertEquals("HH", MainActivity.getNotes(update, "hu-HU"));
        byLanguage.put("hu-HU", " ");
        assertEquals("H", MainActivity.getNotes(update, "hu-HU"));
        assertEquals("E", MainActivity.getNotes(update, "de-DE"));
        byLanguage.put("en", 5);
        assertEquals("N", MainActivity.getNotes(update, "de-DE"));
        assertEquals("", MainActivity.getNotes(new JSONObject("{\"notes\":7}"), "de-DE"));
    }

    @Test
    public void aFailedCheckRetriesAfterTwoAndAHalfThenSevenSecondsAndNoMore() throws Exception {
        // Timeline: the check at 700 ms fails (no file), the retry 2500 ms later gets the
        // truncated JSON, and the retry 7000 ms after that gets version 45, so the dialog appears
        // only at the final 100 ms step.
        start();
        advance(700);
        serve("{\"latestVersionCode\":");
        advance(2500);
        serve(version(45, ""));
        advance(6900);
        assertEquals("no retry before 2.5 s + 7 s (HTTP error, then bad JSON)", 0, shown());
        advance(100);
        assertEquals(1, shown());

        click(AlertDialog.BUTTON_NEGATIVE);
        // 70,000 characters exceed the 64K limit, so the check after leaveFor and both of its
        // retries fail; the small body served afterwards is never fetched, since no third retry
        // comes.
        serve(version(46, ",\"notes\":\"" + "x".repeat(70_000) + "\""));
        leaveFor(61_000, true);
        advance(2500);
        advance(7000);
        serve(version(46, ""));
        advance(60_000);
        assertEquals("a response over 64K characters fails, and a third retry never comes", 1, shown());
    }

    @Test
    public void noDialogWhileAPermissionIsAskedTheWindowIsUnfocusedOrADialogIsOpenAndOncePerVersion() throws Exception {
        serve(version(45, ""));
        MainActivity activity = driver.start();
        driver.activity.windowFocusChanged(true);
        advance(700);
        // The location request from a start without the permission is pending, so the check due at
        // 700 ms shows nothing.
        assertEquals(4343, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("the location prompt is up", 0, shown());
        activity.onRequestPermissionsResult(4343, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});

        leaveFor(1000, true);
        assertEquals("a short absence makes no warm resume", 0, shown());
        leaveFor(61_000, false);
        assertEquals("the window has no focus", 0, shown());
        leaveFor(61_000, true);
        assertEquals(1, shown());

        // Version 46 arrives while the dialog for 45 is still open; it only shows after that
        // dialog is dismissed.
        serve(version(46, ""));
        leaveFor(61_000, true);
        assertEquals("the first dialog is still open", 1, shown());
        click(AlertDialog.BUTTON_NEGATIVE);
        leaveFor(61_000, true);
        assertEquals(2, shown());
        assertTrue(message().startsWith("Elérhető az új verzió: 46"));
        click(AlertDialog.BUTTON_NEGATIVE);
        leaveFor(61_000, true);
        assertEquals("version 46 was shown once", 2, shown());
    }

    @Test
    public void aMandatoryUpdateCannotBeDismissedAndDownloadFallsBackAndEndsTheChecks() throws Exception {
        serve(version(45, ",\"latestVersionName\":\" \",\"force\":true,\"apkUrl\":\"https://elsewhere.example/radio.apk\","
                + "\"notesByLanguage\":{\"en\":\" \"}"));
        MainActivity activity = start();
        advance(700);
        assertEquals("Elérhető az új verzió: 45\n\nAz új verzió hibajavításokat és fejlesztéseket hoz.", message());
        // A forced update hides the dismiss button and blocks back and outside touches.
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog()).isCancelable());
        assertFalse(shadowOf(dialog()).isCancelableOnTouchOutside());

        click(AlertDialog.BUTTON_POSITIVE);
        // No resolver is registered for this apkUrl; the click opens a chooser whose inner intent
        // holds radio.example's own APK path instead of the served URL.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Letöltés ezzel:", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("https://radio.example/android/app-download.apk", view.getDataString());

        // Once the download is chosen, even a newer version brings no further dialog.
        serve(version(46, ""));
        leaveFor(61_000, true);
        assertEquals("no check after the download was chosen", 1, shown());
    }
}
