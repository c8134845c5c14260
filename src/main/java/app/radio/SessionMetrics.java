package app.radio;

/**
 * Plain holder of the update-check state kept across pauses and resumes: elapsedRealtime times in
 * ms and flags, with no logic.
 */
public final class SessionMetrics {
    public long shownUpdateCode;
    public long lastCheckMs;
    public long backgroundSinceMs;

    public boolean refreshDue;
    public boolean inForeground;
    public boolean checkRunning;
    public boolean downloadOpened;
}
