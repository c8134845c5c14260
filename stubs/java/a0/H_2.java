// Stand-in for media3's ExoPlayerImplInternal.SeekPosition.
package a0;

public final class H_2 {
    public H_2(T.Q_2 timeline, int windowIndex, long positionUs) {}
}
