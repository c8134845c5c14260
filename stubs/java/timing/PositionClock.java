// Stand-in for media3's MediaClock, which PlaybackTracker implements.
package timing;

public interface PositionClock {
    boolean hasSkippedSilence();

    void setPlaybackRate(playback.PlaybackRate rate);

    playback.PlaybackRate getPlaybackRate();

    long getPosition();
}
