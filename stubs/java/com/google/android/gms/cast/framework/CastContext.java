// Stand-in for the Cast framework's CastContext: one per process, made from the options provider that
// the manifest meta-data names; it keeps the cast-state listeners and the session manager.
// setAvailableDevice stands for a receiver appearing on (or leaving) the network.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;

import cast.CastSettings;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;

public class CastContext {
    static CastDevice availableDevice;
    private static CastContext instance;
    private final CastSettings options;
    private final SessionManager sessionManager = new SessionManager(this);
    private final ArrayList<CastStateListener> stateListeners = new ArrayList<>();
    private int castState;

    private CastContext(CastSettings options) {
        this.options = options;
        castState = getCastState();
    }

    /**
     * No main-thread check is made here, unlike the real CastContext, which must be reached from
     * the main thread.
     */
    public static CastContext getSharedInstance(Context context) {
        if (instance == null) {
            try {
                Context app = context.getApplicationContext();
                String name = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
                OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
                instance = new CastContext(provider.getCastOptions(app));
            } catch (Exception e) {
                throw new IllegalStateException("Failed to initialize CastContext.", e);
            }
        }
        return instance;
    }

    public static void setAvailableDevice(CastDevice device) {
        availableDevice = device;
        if (instance != null) instance.notifyCastState();
    }

    public CastSettings getCastOptions() {
        return options;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public int getCastState() {
        CastSession session = sessionManager.getCurrentCastSession();
        if (session != null) return session.isConnected() ? CastState.CONNECTED : CastState.CONNECTING;
        return availableDevice != null ? CastState.NOT_CONNECTED : CastState.NO_DEVICES_AVAILABLE;
    }

    public void addCastStateListener(CastStateListener listener) {
        stateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        stateListeners.remove(listener);
    }

    void notifyCastState() {
        int state = getCastState();
        if (state == castState) return;
        castState = state;
        for (CastStateListener listener : new ArrayList<>(stateListeners)) listener.onCastStateChanged(state);
    }
}
