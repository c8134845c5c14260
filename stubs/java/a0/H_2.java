// Stand-in for media3's ExoPlayerImplInternal.SeekPosition.
package a0;

public final class H_2 {
    public final T.Q_2 a;
    public final int b;
    public final long c;

    public H_2(T.Q_2 timeline, int windowIndex, long positionUs) {
        a = timeline;
        b = windowIndex;
        c = positionUs;
    }
}
