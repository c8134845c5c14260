// Stand-in for androidx.activity's OnBackPressedDispatcher: keeps the back callbacks in order.
package androidx.activity;

import java.util.ArrayList;

import app.radio.CallbackRegistry;

public final class BackDispatcher {
    private final ArrayList<CallbackRegistry> callbacks = new ArrayList<>();

    public void a(Object owner, CallbackRegistry callback) {
        callbacks.add(callback);
    }

    // Runs the newest enabled callback; false when none is enabled.
    boolean b() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            CallbackRegistry callback = callbacks.get(i);
            if (callback.enabled) {
                callback.handleOnBackPressed();
                return true;
            }
        }
        return false;
    }
}
