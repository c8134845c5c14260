/*
 * Tracks playback time and emits start, stop and ping analytics events. Field roles depend on the
 * constructor: with a session id, clock holds that id and playbackInfo the ServiceFactory, used by
 * updatePlayback and emitEvent; with an ArtworkCache, playbackInfo holds a PlaybackRate for the
 * PositionClock methods. active, startTimeMs and accumulatedMs are shared by both.
 */
package app.radio;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ThreadPoolExecutor;

import timing.PositionClock;

public final class PlaybackTracker implements PositionClock {
    public long accumulatedMs;
    public final Object clock;
    public boolean active;
    public long startTimeMs;
    public Object playbackInfo;

    public PlaybackTracker(player.PlayerCallback callback) {
        this.clock = new Handler(Looper.getMainLooper());
        this.playbackInfo = callback;
    }

    @Override
    public boolean hasSkippedSilence() {
        return false;
    }

    /**
     * The event id is the session id, a colon and the incremented accumulatedMs, so session
     * abc12345 sends abc12345:1, then abc12345:2; nothing is submitted once the analytics pool is
     * shut down.
     */
    public void emitEvent(long timeMs, String event) {
        this.startTimeMs = timeMs;
        ServiceFactory serviceFactory = (ServiceFactory) this.playbackInfo;
        data.Payload payload = new data.Payload(event, ((String) this.clock) + ":" + (this.accumulatedMs += 1L), 19);
        AnalyticsExecutor analyticsExecutor = serviceFactory.service.analytics;
        ThreadPoolExecutor threadPoolExecutor = analyticsExecutor.executor;
        if (threadPoolExecutor.isShutdown()) {
            return;
        }
        threadPoolExecutor.execute(new tasks.UpdateResultTask(analyticsExecutor, payload, 4));
    }

    @Override
    public void setPlaybackRate(playback.PlaybackRate rate) {
        // Folds the position so far into accumulatedMs and restarts timing from now, so the old
        // rate covers only the time before the change.
        if (this.active) {
            setAccumulatedMs(getPosition());
        }
        this.playbackInfo = rate;
    }

    @Override
    public playback.PlaybackRate getPlaybackRate() {
        return (playback.PlaybackRate) this.playbackInfo;
    }

    @Override
    public long getPosition() {
        long accumulated = this.accumulatedMs;
        if (!this.active) {
            return accumulated;
        }
        ((media.ArtworkCache) this.clock).getClass();
        // Elapsed time since start goes through msToUs at speed 1.0 and is multiplied by
        // rate.scaledPerMs otherwise, then added to accumulatedMs.
        long elapsed = SystemClock.elapsedRealtime() - this.startTimeMs;
        playback.PlaybackRate rate = (playback.PlaybackRate) this.playbackInfo;
        return (rate.speed == 1.0f ? media.Resources2.msToUs(elapsed) : elapsed * rate.scaledPerMs) + accumulated;
    }

    public void setAccumulatedMs(long value) {
        this.accumulatedMs = value;
        if (this.active) {
            ((media.ArtworkCache) this.clock).getClass();
            this.startTimeMs = SystemClock.elapsedRealtime();
        }
    }

    public void start() {
        if (this.active) {
            return;
        }
        ((media.ArtworkCache) this.clock).getClass();
        this.startTimeMs = SystemClock.elapsedRealtime();
        this.active = true;
    }

    /**
     * Returns the delay before the next call is due. Each emitted event resets startTimeMs to
     * nowMs, so any call that emits returns 30000; with no event, a last event at 10000 and nowMs
     * 25000 return 15000.
     */
    public long updatePlayback(long nowMs, boolean playing) {
        boolean wasActive = this.active;
        if (playing != wasActive) {
            this.active = playing;
            emitEvent(nowMs, playing ? "radio_start" : "radio_stop");
        } else if (wasActive && nowMs - this.startTimeMs >= 30000) {
            emitEvent(nowMs, "radio_ping");
        }
        return this.active ? Math.max(1L, 30000 - (nowMs - this.startTimeMs)) : 30000L;
    }

    public PlaybackTracker(media.ArtworkCache artworkCache) {
        this.clock = artworkCache;
        this.playbackInfo = playback.PlaybackRate.DEFAULT;
    }

    public PlaybackTracker(String sessionId, ServiceFactory serviceFactory) {
        // Null, or anything other than 8 to 80 letters, digits, underscores or hyphens, throws
        // IllegalArgumentException.
        if (sessionId != null && sessionId.matches("[A-Za-z0-9_-]{8,80}")) {
            this.clock = sessionId;
            this.playbackInfo = serviceFactory;
        } else {
            throw new IllegalArgumentException("Invalid playback session");
        }
    }
}
