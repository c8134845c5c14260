// Stand-in for media3's PlaybackParameters: speed, and us of media per ms of real time.
package playback;

public final class PlaybackRate {
    public static final PlaybackRate DEFAULT = new PlaybackRate(1f);
    public final float speed;
    public final long scaledPerMs;

    public PlaybackRate(float speed) {
        this.speed = speed;
        this.scaledPerMs = Math.round(speed * 1000f);
    }
}
