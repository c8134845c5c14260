// Stand-in for the Cast framework's SessionManager: the current session and the session listeners.
// startSession (what the route chooser does when a device is picked) and endCurrentSession fire the
// listener callbacks in the framework's order; suspendSession/resumeSession stand for a lost
// connection and its reconnection.
package com.google.android.gms.cast.framework;

import java.util.ArrayList;

public class SessionManager {
    private final CastContext castContext;
    private final ArrayList<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession current;
    private int sessions;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    public CastSession getCurrentCastSession() {
        return current;
    }

    /**
     * The type is ignored, so every listener gets CastSession events; the real manager delivers
     * only sessions of the given class and requires the main thread.
     */
    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.remove(listener);
    }

    /**
     * Listeners hear every step inside this one call, and a start is refused without an available
     * device or while a session is current; the real framework reports these steps as the
     * connection to the receiver proceeds.
     */
    public void startSession() {
        if (current != null || CastContext.availableDevice == null) return;
        CastSession session = current = new CastSession(CastContext.availableDevice);
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionStarting(session);
        castContext.notifyCastState();
        session.connected = true;
        String id = "session-" + ++sessions;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionStarted(session, id);
        castContext.notifyCastState();
    }

    // The connection drops (the framework then reconnects): the session stays current, unconnected.
    public void suspendSession() {
        CastSession session = current;
        if (session == null || !session.connected) return;
        session.connected = false;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionSuspended(session, 2);
        castContext.notifyCastState();
    }

    public void resumeSession() {
        CastSession session = current;
        if (session == null || session.connected) return;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionResuming(session, "session-" + sessions);
        session.connected = true;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionResumed(session, true);
        castContext.notifyCastState();
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession session = current;
        if (session == null) return;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionEnding(session);
        session.connected = false;
        current = null;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionEnded(session, 0);
        castContext.notifyCastState();
    }
}
