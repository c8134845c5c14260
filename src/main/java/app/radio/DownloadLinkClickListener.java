/*
 * Handles the update dialog's download button. It marks the download as chosen in resumeState,
 * then opens the APK link outside this app, swapping a url that isRadioUrl rejects for a fixed
 * default. The first resolved handler from another package is started explicitly. If there is none
 * a chooser is shown, and any failure falls back to a plain VIEW intent.
 */
package app.radio;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import hu.dortetra.radio.MainActivity;
import hu.dortetra.radio.R;

import java.util.List;

// Opens the update download link in a browser other than this app.
public final class DownloadLinkClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String url;

    public DownloadLinkClickListener(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // downloadOpened stops ActivityTask case 2 from scheduling further update checks.
        activity.resumeState.downloadOpened = true;
        // Clearing refreshDue drops any refresh still marked as owed, in line with the download
        // having been chosen.
        activity.resumeState.refreshDue = false;

        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.isRadioUrl(url) ? url.trim() : "https://radio.example/android/app-download.apk"));
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);

            List handlers = activity.getPackageManager().queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);

            for (Object o : handlers) {
                ResolveInfo handler = (ResolveInfo) o;
                // Entries without activityInfo and this app's own activities are skipped so the
                // link cannot land back in the app; the first remaining entry is launched
                // directly.
                if (handler.activityInfo == null || activity.getPackageName().equals(handler.activityInfo.packageName)) continue;

                Intent app = new Intent(browserIntent);
                app.setComponent(new ComponentName(handler.activityInfo.packageName, handler.activityInfo.name));
                activity.startActivity(app);
                return;
            }

            // Reached when the query found no handler outside this app.
            activity.startActivity(Intent.createChooser(browserIntent, activity.getString(R.string.update_chooser_title)));
        } catch (Throwable ignored) {
            // Any exception above, including one from the chooser, ends in a last implicit intent
            // to the default link, and a failure there is ignored.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://radio.example/android/app-download.apk")));
            } catch (Throwable alsoIgnored) {
            }
        }
        return;
    }
}
