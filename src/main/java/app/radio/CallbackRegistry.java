package app.radio;

import hu.dortetra.radio.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

// Enabled flag and listeners for an owner; kind tells which type of owner is held.
public final class CallbackRegistry {
    public final CopyOnWriteArrayList listeners;
    public boolean enabled;
    public int kind;
    public Object owner;
    public androidx.activity.x_2 backCallback;

    /**
     * The listener list is copy-on-write, so it can be iterated while listeners are added or
     * removed.
     */
    public CallbackRegistry(boolean enabled) {
        this.enabled = enabled;
        this.listeners = new CopyOnWriteArrayList();
    }

    public CallbackRegistry(MainActivity activity) {
        this(true);
        this.owner = activity;
        // kind 0 means owner is a MainActivity and kind 1 a w_2. Only the activity form starts
        // enabled.
        this.kind = 0;
    }

    public CallbackRegistry(androidx.fragment.app.w_2 host) {
        this(false);
        this.owner = host;
        this.kind = 1;
    }

    /**
     * Back for kind 0: the page's back hook answers "true" when it handled back itself; without a
     * WebView the activity navigates back at once.
     */
    public final void handleOnBackPressed() {
        MainActivity activity = (MainActivity) owner;
        if (activity.webView == null) {
            activity.navigateBack();
            return;
        }
        activity.webView.evaluateJavascript("(function(){try{return typeof window.mmxHandleBack==='function'&&window.mmxHandleBack()===true;}catch(e){return false;}})()",
                new JsResultCallback(activity, activity.webView));
    }
}
