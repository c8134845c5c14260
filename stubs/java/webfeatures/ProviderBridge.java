// Stand-in for androidx.webkit's WebViewProviderFactory: one provider per WebView, which records
// the web-message listeners and document-start scripts. postMessage is the page's side: a
// host or test delivers a page message through a recorded listener with it.
package webfeatures;

import android.webkit.WebView;

import boundary.BoundaryHandler;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.chromium.support_lib_boundary.ScriptHandlerBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public final class ProviderBridge {
    public final Map<WebView, Provider> providers = new WeakHashMap<>();

    public Provider createWebView(WebView view) {
        return providers.computeIfAbsent(view, v -> new Provider());
    }

    // Delivers data from a page of the given origin to the listener named name; false when no
    // such listener exists or its origin rules do not allow the origin.
    public boolean postMessage(WebView view, String name, String origin, String data) {
        Provider provider = providers.get(view);
        Listener listener = provider == null ? null : provider.listeners.get(name);
        if (listener == null || !Arrays.asList(listener.origins).contains(origin)) return false;
        listener.handler.delegate.onPostMessage(data);
        return true;
    }

    public static final class Listener {
        public final String[] origins;
        public final BoundaryHandler handler;

        Listener(String[] origins, BoundaryHandler handler) {
            this.origins = origins;
            this.handler = handler;
        }
    }

    public static final class Provider implements WebViewProviderBoundaryInterface {
        public final Map<String, Listener> listeners = new LinkedHashMap<>();
        public final Map<String, String[]> scripts = new LinkedHashMap<>();

        @Override
        public void addWebMessageListener(String name, String[] origins, BoundaryHandler handler) {
            listeners.put(name, new Listener(origins, handler));
        }

        @Override
        public Object addDocumentStartJavaScript(String script, String[] origins) {
            scripts.put(script, origins);
            return new ScriptHandlerBoundaryInterface() { };
        }
    }
}
