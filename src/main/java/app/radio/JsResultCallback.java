/*
 * Receives the result of the back-handler script that CallbackRegistry evaluates, and navigates
 * back natively when the page did not handle back.
 */
package app.radio;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import hu.dortetra.radio.MainActivity;

// Navigates back natively unless the page script reported "true".
public final class JsResultCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final WebView webView;

    public JsResultCallback(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public final void onReceiveValue(String value) {
        // The result arrives later, so it is dropped if the WebView was replaced, the app left the
        // foreground or the activity was destroyed; evaluateJavascript reports a JS true as the
        // string "true".
        if (webView != activity.webView || !activity.foreground || activity.destroyed || "true".equals(value)) return;
        activity.navigateBack();

        return;
    }
}
