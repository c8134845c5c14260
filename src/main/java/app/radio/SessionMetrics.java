package app.radio;

/**
 * Plain holder of playback times in ms and state flags, with no logic.
 */
public final class SessionMetrics {
    public long shownUpdateCode;
    public long durationMs;
    public long positionMs;

    public boolean started;
    public boolean paused;
    public boolean buffering;
    public boolean ended;
}
