// Stand-in for media3's PlaybackInfo: timeline a, playback state e, buffered duration r (us).
package a0;

public final class Z_2 {
    public final T.Q_2 a;
    public final int e;
    public final long r;

    public Z_2(T.Q_2 timeline, int playbackState, long bufferedUs) {
        a = timeline;
        e = playbackState;
        r = bufferedUs;
    }

    public Z_2 f(int playbackState) {
        return new Z_2(a, playbackState, r);
    }
}
