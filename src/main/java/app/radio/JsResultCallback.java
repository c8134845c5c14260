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
        MainActivity self1 = activity;
        WebView wv = webView;
        String result = value;

        // Ignore results from a replaced WebView, or when in the background or destroyed. "true"
        // means the page handled back itself.
        if (wv != activity.webView || !self1.foreground || self1.destroyed || "true".equals(result)) return;
        self1.navigateBack();

        return;
    }
}
