/*
 * Tracks page load state for MainActivity's WebView and reacts to load errors and renderer
 * crashes. webReady is cleared at every page start and set again only when a radio URL finishes in
 * the current WebView, just before the bridge and scripts are injected. Main-frame load and HTTP
 * errors switch to the fallback page, and a crashed renderer's WebView is detached, destroyed and
 * rebuilt. Navigation decisions go to MainActivity.handleUrlNavigation.
 */
package app.radio;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hu.dortetra.radio.MainActivity;

// Page lifecycle, error and navigation handling for the radio WebView.
public final class RadioWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public RadioWebViewClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
                // Inject only into the current WebView once a radio page has loaded.
                if (view == activity.webView && MainActivity.isRadioUrl(url)) {
                    activity.webReady = true;
                    activity.injectNativeBridge();
                    activity.pushRadioPushStatus();
                    activity.runScript(activity.readAssetText("programme_now_android.js"));
                    // Player visibility follows whether the activity is in the foreground when the
                    // page finishes.
                    activity.setYouthPlayerVisible(activity.foreground);
                }

    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.webReady = false;
        super.onPageStarted(view, url, favicon);

    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // This form of the callback exists from API 23; only main-frame failures show the
        // fallback, so failed subresources such as images do not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request != null && request.isForMainFrame()) activity.showFallbackPage();

        super.onReceivedError(view, request, error);

        return;
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // The same main-frame rule applies to HTTP error statuses.
        if (request != null && request.isForMainFrame()) activity.showFallbackPage();

        super.onReceivedHttpError(view, request, errorResponse);

        return;
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The crashed view is removed from its parent first so it is no longer displayed.
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);

                // A WebView that is no longer the activity's current one is only destroyed.
                // Returning true tells the system the crash was handled, so the app process is not
                // killed with the renderer.
                if (view != activity.webView) {
                    view.destroy();
                    return true;
                }

                // References are cleared before destroy so other code stops using the dead view.
                activity.webView = null;
                activity.webReady = false;
                view.destroy();
                // No replacement is built once the activity is destroyed or finishing.
                if (activity.destroyed || activity.isFinishing()) return true;

                // The crashed WebView cannot be reused; build a new one.
                activity.fallbackShown = false;
                // The flags are reset before setupWebView, which creates the new activity.webView
                // used below.
                activity.pageReloadRequested = true;
                activity.setupWebView();
                // The new WebView's timers and state follow the activity: resumed in the
                // foreground, paused otherwise.
                if (activity.foreground) {
                    activity.webView.resumeTimers();
                    activity.webView.onResume();
                } else {
                    activity.webView.onPause();
                    activity.webView.pauseTimers();
                }
                return true;

    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A request without a URL is blocked by returning true. Otherwise handleUrlNavigation
        // decides, given whether the request targets the main frame and had a user gesture.
        if (request != null && request.getUrl() != null) {
            return MainActivity.handleUrlNavigation(activity, request.getUrl().toString(), request.isForMainFrame(), request.hasGesture());
        }
        return true;

    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        activity.showFallbackPage();
        super.onReceivedError(view, errorCode, description, failingUrl);

    }

    /**
     * Older callback without gesture information: the main frame is assumed and the gesture is
     * inferred from lastTouchUpAt.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Treat the navigation as user-initiated when a touch ended within the last second.
        long sinceTouch = SystemClock.elapsedRealtime() - activity.lastTouchUpAt;
        // A negative difference is not a gesture. After ActivityTask sets lastTouchUpAt to -10000
        // the difference exceeds 1000, so a tap that was used up no longer counts.
        return MainActivity.handleUrlNavigation(activity, url, true, sinceTouch >= 0 && sinceTouch <= 1000L);

    }
}
